/*
 * A swatch view: onDraw fills its whole bounds with the fill paint, then strokes a 2-pixel grey
 * outline over it; setColor changes only the fill and invalidates, so the new colour shows on the
 * next draw.
 */
package com.km.waterfallcollage.textoverimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch: a rectangle filled with the current colour, outlined in grey.
 */
public class RectColorView extends View {
    private Paint fillPaint = new Paint();
    private Paint borderPaint = new Paint();

    public RectColorView(Context context) {
        this(context, null);
    }

    public RectColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        // Inset by one pixel because the 2-pixel stroke is centred on the rect's edge; drawn at
        // 0,0,width,height, half of it would fall outside the view.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
    }
}
