// Stand-in for the comScore 3.x streaming API (not served): the ad types the app sends.
package com.comscore.streaming;

public enum AdType {
	LinearLive,
	LinearOnDemandPreRoll,
	LinearOnDemandMidRoll
}
