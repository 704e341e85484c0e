package com.km.waterfallcollage.cutpaste.util.utils;

/**
 * A saved cut-out shown in the paste list.
 */
public class PasteItem {
	private String path;
	private long lastModified;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
