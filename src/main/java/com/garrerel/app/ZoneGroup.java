/*
 * Holds one channel's display name and id, plus a growable list of its videos. getVideos returns
 * that live list, so callers fill the group by adding to it directly.
 */
package com.garrerel.app;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of the zone and its videos.
 */
public class ZoneGroup {
	private final String mName;
	private final String mId;
	private final List<ZoneChild> mVideos = new ArrayList<ZoneChild>();

	public ZoneGroup(String name, String id) {
		mName = name;
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public String getId() {
		return mId;
	}

	public List<ZoneChild> getVideos() {
		return mVideos;
	}
}
