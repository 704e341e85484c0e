package com.km.waterfallcollage.textoverimageview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.km.waterfallcollage.util.CanvasItem;

/**
 * A photo placed on a collage canvas. It can be moved, scaled and rotated.
 */
public class ImageOverlay extends CanvasItem {
    private Bitmap bitmap;
    private boolean fillFrame;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF frameRect;
    private String imagePath;
    private boolean insideFrame, movable, selected, editable = true, uploadable, includedInCollage;

    public ImageOverlay(Bitmap bitmap, Resources res) {
        this(bitmap, res, false);
    }

    /**
     * @param fillFrame when true, fitting into a rect always covers the rect, so a photo put into
     *                  a frame window leaves no gap.
     */
    public ImageOverlay(Bitmap bitmap, Resources res, boolean fillFrame) {
        this.bitmap = bitmap;
        this.fillFrame = fillFrame;
        if (bitmap != null) {
            baseWidth = bitmap.getWidth();
            baseHeight = bitmap.getHeight();
        }
    }

    @Override
    public void loadResources(Resources res, RectF rect, boolean cover) {
        super.loadResources(res, rect, cover || fillFrame);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        applyTransform(canvas);
        canvas.drawBitmap(bitmap, -baseWidth / 2, -baseHeight / 2, paint);
        canvas.restore();
    }

    /** Frees the photo's pixels; the item draws nothing afterwards. */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void setFrameRect(RectF frameRect) {
        this.frameRect = frameRect;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setInsideFrame(boolean insideFrame) {
        this.insideFrame = insideFrame;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    public void setIncludedInCollage(boolean includedInCollage) {
        this.includedInCollage = includedInCollage;
    }

    /**
     * New position and size of an item during a touch edit. The touch controller fills it from
     * the item's state (TouchCallback.fillEditParams), changes it, and the item reads it back in
     * edit. Sizes are drawn sizes in pixels, the angle is in radians.
     */
    public static class EditCallback {
        private float x, y, scale, scaleX, scaleY, angle;
        private boolean hasScale, hasScaleXY, hasAngle;

        public void apply(float x, float y, boolean hasScale, float scale, boolean hasScaleXY,
                          float scaleX, float scaleY, boolean hasAngle, float angle) {
            this.x = x;
            this.y = y;
            this.hasScale = hasScale;
            this.scale = scale;
            this.hasScaleXY = hasScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.hasAngle = hasAngle;
            this.angle = angle;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean hasScale() {
            return hasScale;
        }

        public float getScale() {
            return scale;
        }

        public boolean hasScaleXY() {
            return hasScaleXY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public boolean hasAngle() {
            return hasAngle;
        }

        public float getAngle() {
            return angle;
        }
    }

    /**
     * A snapshot of an item's centre, scale and angle (radians).
     */
    public static class ZoomState {
        public final float x, y, scaleX, scaleY, angle;

        public ZoomState(float x, float y, float scaleX, float scaleY, float angle) {
            this.x = x;
            this.y = y;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
        }
    }
}
