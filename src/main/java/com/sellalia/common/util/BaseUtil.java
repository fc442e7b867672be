/*
 * Declares an empty class with no fields or methods.
 */
package com.sellalia.common.util;

public class BaseUtil {

}
