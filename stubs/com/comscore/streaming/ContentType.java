// Stand-in for the comScore 3.x streaming API (not served): the content types the app sends.
package com.comscore.streaming;

public enum ContentType {
	Live,
	ShortFormOnDemand,
	LongFormOnDemand,
	UserGeneratedLive,
	UserGeneratedShortFormOnDemand,
	UserGeneratedLongFormOnDemand
}
