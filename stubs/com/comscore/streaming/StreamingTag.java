// Stand-in for the comScore 3.x streaming API (not served): a tag takes the events it is given and
// keeps nothing.
package com.comscore.streaming;

import java.util.HashMap;

public class StreamingTag {
	public StreamingTag() {
	}

	public void playVideoContentPart(HashMap<String, String> metadata, ContentType type) {
	}

	public void playAudioContentPart(HashMap<String, String> metadata, ContentType type) {
	}

	public void playVideoAdvertisement(HashMap<String, String> metadata, AdType type) {
	}

	public void stop() {
	}
}
