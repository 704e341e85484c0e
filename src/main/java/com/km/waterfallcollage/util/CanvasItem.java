package com.km.waterfallcollage.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.km.waterfallcollage.textoverimageview.ImageOverlay;

import java.util.Random;

/**
 * An item on a collage canvas (photo, sticker or text): its centre, scale and rotation, how it
 * is placed, hit-tested and edited. Angles are in radians. Subclasses draw the content.
 */
public abstract class CanvasItem {
    /** An item is never shrunk by an edit below this mean size, in pixels. */
    private static final float MIN_SIZE = 20;
    private static final Random random = new Random();

    protected float centerX, centerY;
    protected float scaleX = 1, scaleY = 1;
    protected float angle;
    /** The natural (unscaled) size of the content. */
    protected float baseWidth, baseHeight;

    /**
     * Places the item at a default spot: a random centre in the middle half of the display, the
     * longer side at most half of the display's shorter side.
     */
    public void loadResources(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        float longer = Math.max(baseWidth, baseHeight);
        float scale = 1;
        if (longer > 0) {
            scale = Math.min(1, Math.min(dm.widthPixels, dm.heightPixels) / 2f / longer);
        }
        scaleX = scaleY = scale;
        angle = 0;
        centerX = dm.widthPixels * (0.25f + 0.5f * random.nextFloat());
        centerY = dm.heightPixels * (0.25f + 0.5f * random.nextFloat());
    }

    /**
     * Centres the item on rect and scales it, keeping its aspect, to fit inside rect, or to cover
     * rect when cover is true.
     */
    public void loadResources(Resources res, RectF rect, boolean cover) {
        centerX = rect.centerX();
        centerY = rect.centerY();
        angle = 0;
        if (baseWidth > 0 && baseHeight > 0) {
            float sx = rect.width() / baseWidth;
            float sy = rect.height() / baseHeight;
            scaleX = scaleY = cover ? Math.max(sx, sy) : Math.min(sx, sy);
        }
    }

    public abstract void draw(Canvas canvas);

    /** Moves the canvas so that the content's centre is at (0,0) in its natural size. */
    protected void applyTransform(Canvas canvas) {
        canvas.translate(centerX, centerY);
        canvas.rotate((float) Math.toDegrees(angle));
        canvas.scale(scaleX, scaleY);
    }

    /** Whether (x, y) lies inside the drawn, rotated item. */
    public boolean hitTest(float x, float y) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        double cos = Math.cos(-angle), sin = Math.sin(-angle);
        float dx = x - centerX, dy = y - centerY;
        double localX = dx * cos - dy * sin;
        double localY = dx * sin + dy * cos;
        return Math.abs(localX) <= getWidth() / 2 && Math.abs(localY) <= getHeight() / 2;
    }

    /**
     * Applies a new centre, size and angle. The sizes are drawn sizes: scale is the mean of width
     * and height, scaleX and scaleY the width and height. Returns false, changing nothing, when
     * the edit would shrink the item below the minimum size.
     */
    public boolean edit(ImageOverlay.EditCallback e) {
        float newScaleX = scaleX, newScaleY = scaleY;
        if (baseWidth > 0 && baseHeight > 0) {
            if (e.hasScaleXY()) {
                newScaleX = e.getScaleX() / baseWidth;
                newScaleY = e.getScaleY() / baseHeight;
            } else if (e.hasScale()) {
                float ratio = e.getScale() / ((getWidth() + getHeight()) / 2);
                newScaleX = scaleX * ratio;
                newScaleY = scaleY * ratio;
            }
            float newSize = (baseWidth * newScaleX + baseHeight * newScaleY) / 2;
            if (newSize < MIN_SIZE && newSize < (getWidth() + getHeight()) / 2) {
                return false;
            }
        }
        centerX = e.getX();
        centerY = e.getY();
        scaleX = newScaleX;
        scaleY = newScaleY;
        if (e.hasAngle()) {
            angle = e.getAngle();
        }
        return true;
    }

    /** The centre x. */
    public float getX() {
        return centerX;
    }

    /** The centre y. */
    public float getY() {
        return centerY;
    }

    /** The drawn width: the natural width before the item is placed. */
    public float getWidth() {
        return baseWidth * scaleX;
    }

    public float getHeight() {
        return baseHeight * scaleY;
    }

    /** The rotation in radians. */
    public float getRotation() {
        return angle;
    }
}
