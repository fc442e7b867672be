/*
 * Subclasses ClassTagBase with an empty body, so it inherits everything unchanged.
 */
package com.sellalia.breakapp.activity;

import com.sellalia.common.network.gcm.ClassTagBase;

public class PushListener extends ClassTagBase
{
}
