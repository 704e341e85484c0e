package com.km.waterfallcollage.textoverimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The "add photo" button drawn at the centre of a frame cell.
 */
public class ControlPoint {
    /** 1-based position within its group of cells. */
    public int index;
    /** Number of cells in its group. */
    public int count;
    public boolean hidden;
    /** Where the icon is drawn, in view coordinates. */
    public RectF bounds;
    private Bitmap icon;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** The icon is drawn scaled by scale and centred on (cx, cy). */
    public ControlPoint(Bitmap icon, float cx, float cy, float scale) {
        this.icon = icon;
        float halfW = icon == null ? 0 : icon.getWidth() * scale / 2;
        float halfH = icon == null ? 0 : icon.getHeight() * scale / 2;
        bounds = new RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
    }

    public void draw(Canvas canvas) {
        if (icon != null) {
            canvas.drawBitmap(icon, null, bounds, paint);
        }
    }

    public boolean hitTest(float x, float y) {
        return bounds.contains(x, y);
    }
}
