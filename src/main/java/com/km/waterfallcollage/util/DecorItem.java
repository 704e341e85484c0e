package com.km.waterfallcollage.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.km.waterfallcollage.textoverimageview.ImageOverlay;

/**
 * A line of text on a collage canvas, drawn in its font, size and colour. It can be moved, scaled
 * and rotated.
 */
public class DecorItem extends CanvasItem {
    private String text;
    private String font;
    private int textSize;
    private int color;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean firstLoad, selected, includedInCollage, uploadable;

    /**
     * @param font     font file (asset path); null, empty or unloadable gives the default font
     * @param colorHex the colour as "#AARRGGBB" or "#RRGGBB"; when given it wins over color
     */
    public DecorItem(String text, String font, int textSizePx, int color, String colorHex, Resources res, Context context) {
        this.text = text == null ? "" : text;
        this.font = font;
        this.textSize = textSizePx;
        this.color = color;
        if (colorHex != null) {
            try {
                this.color = Color.parseColor(colorHex);
            } catch (IllegalArgumentException e) {
                // keep color
            }
        }
        Typeface typeface = FontUtils.getTypeface(context, font);
        paint.setTypeface(typeface != null ? typeface : FontUtils.getDefaultTypeface(context));
        paint.setTextSize(textSizePx);
        paint.setColor(this.color);
        Paint.FontMetrics fm = paint.getFontMetrics();
        baseWidth = paint.measureText(this.text);
        baseHeight = fm.descent - fm.ascent;
    }

    /** Lays the text into rect: centred on it, at the item's own text size. */
    public void applyResources(Resources res, RectF rect) {
        loadResources(res, rect, false);
    }

    /** Centres the text on rect; the text keeps its size, so cover changes nothing. */
    @Override
    public void loadResources(Resources res, RectF rect, boolean cover) {
        centerX = rect.centerX();
        centerY = rect.centerY();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        applyTransform(canvas);
        canvas.drawText(text, -baseWidth / 2, -baseHeight / 2 - paint.getFontMetrics().ascent, paint);
        canvas.restore();
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIncludedInCollage(boolean includedInCollage) {
        this.includedInCollage = includedInCollage;
    }

    public void setUploadable(boolean uploadable) {
        this.uploadable = uploadable;
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public String getFont() {
        return font;
    }

    /** The text size in pixels, before any scaling. */
    public float getTextSize() {
        return textSize;
    }

    public ImageOverlay.ZoomState getZoomState() {
        return new ImageOverlay.ZoomState(centerX, centerY, scaleX, scaleY, angle);
    }

    public void setZoomState(ImageOverlay.ZoomState state) {
        centerX = state.x;
        centerY = state.y;
        scaleX = state.scaleX;
        scaleY = state.scaleY;
        angle = state.angle;
    }
}
