// Stand-in for the comScore 3.x streaming API (not served): a tag keeps each event it is given,
// with its labels, for a test to read.
package com.comscore.streaming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingTag {
	/** One entry per call: "playVideoContentPart", "playAudioContentPart", "playVideoAdvertisement" or "stop". */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The labels of each event, at the same index as in events (empty for "stop"). */
	public final List<Map<String, String>> labels = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The ContentType or AdType of each event, at the same index as in events (null for "stop"). */
	public final List<Enum<?>> types = Collections.synchronizedList(new ArrayList<Enum<?>>());

	public StreamingTag() {
	}

	public void playVideoContentPart(HashMap<String, String> metadata, ContentType type) {
		record("playVideoContentPart", metadata, type);
	}

	public void playAudioContentPart(HashMap<String, String> metadata, ContentType type) {
		record("playAudioContentPart", metadata, type);
	}

	public void playVideoAdvertisement(HashMap<String, String> metadata, AdType type) {
		record("playVideoAdvertisement", metadata, type);
	}

	public void stop() {
		record("stop", null, null);
	}

	private synchronized void record(String event, Map<String, String> metadata, Enum<?> type) {
		events.add(event);
		labels.add(metadata == null ? new HashMap<String, String>() : new HashMap<String, String>(metadata));
		types.add(type);
	}
}
