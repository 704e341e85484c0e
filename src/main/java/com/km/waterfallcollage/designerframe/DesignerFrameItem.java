/*
 * Holds one pager page's image URL and pixel size; the adapter compares width with height to
 * choose that page's scale type.
 */
package com.km.waterfallcollage.designerframe;

public class DesignerFrameItem {

	public DesignerFrameItem() {}
	
	private String imageUrl;
	private int width;
	private int height;
	
	public void setImageUrl(String imageUrl) {
		
		this.imageUrl = imageUrl;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
}
