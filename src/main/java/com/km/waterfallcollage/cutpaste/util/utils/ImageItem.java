package com.km.waterfallcollage.cutpaste.util.utils;

/**
 * One cell of the edit gallery: the date label and the file it shows.
 */
public class ImageItem {
	private String label;
	private String path;

	public ImageItem(String label, String path) {
		this.label = label;
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public String getPath() {
		return path;
	}
}
