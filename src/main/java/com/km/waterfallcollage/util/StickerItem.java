/*
 * Draws a bitmap through CanvasItem's transform. The constructor takes the base size from the
 * bitmap, and draw centres the bitmap on the origin that applyTransform has moved, scaled and
 * rotated.
 */
package com.km.waterfallcollage.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A bitmap sticker on a collage canvas. It can be moved, scaled and rotated.
 */
public class StickerItem extends CanvasItem {
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public StickerItem(Bitmap bitmap, Resources res) {
        this.bitmap = bitmap;
        baseWidth = bitmap.getWidth();
        baseHeight = bitmap.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so the item then draws nothing.
        if (bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        applyTransform(canvas);
        // Offsetting by half the base size centres the bitmap on the origin; a 60x60 bitmap is
        // drawn from (-30,-30).
        canvas.drawBitmap(bitmap, -baseWidth / 2, -baseHeight / 2, paint);
        canvas.restore();
    }
}
