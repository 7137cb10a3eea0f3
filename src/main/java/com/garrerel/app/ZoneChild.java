/*
 * Mutable holder for one video's id, name, links, duration and upload date, filled in through
 * setters. Only the id and the name can be read back, and the zone list adapter shows just the
 * name.
 */
package com.garrerel.app;

/**
 * One video of a zone channel.
 */
public class ZoneChild {
	private int mId;
	private String mName;
	private String mUrl;
	private String mImageUrl;
	private int mDuration;
	private String mUploadDate;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public void setUploadDate(String uploadDate) {
		mUploadDate = uploadDate;
	}
}
