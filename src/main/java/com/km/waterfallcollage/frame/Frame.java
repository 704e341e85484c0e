/*
 * Mutable holder for one collage frame: its image URI, its pixel width and height, the Spot
 * circles and their bounding Rects, with both lists stored by reference.
 */
package com.km.waterfallcollage.frame;

import android.graphics.Rect;

import java.util.List;

public class Frame {
    private List<Spot> points;
    private String imageUrl;

    /**
     * Can hold fewer entries than points, since FrameFactory adds a box only when its width and
     * height are positive.
     */
    private List<Rect> rects;
    private  int width,height;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<Rect> getRects() {
        return rects;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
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

    public List<Spot> getPoints() {
        return points;
    }

    public void setPoints(List<Spot> points) {
        this.points = points;
    }

}
