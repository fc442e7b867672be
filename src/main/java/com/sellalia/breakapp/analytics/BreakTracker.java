/*
 * Subclasses EasyTrackerWorker with an empty body, inheriting its tracking behaviour unchanged.
 */
package com.sellalia.breakapp.analytics;

import com.sellalia.common.analytics.EasyTrackerWorker;

public final class BreakTracker extends EasyTrackerWorker
{

}
