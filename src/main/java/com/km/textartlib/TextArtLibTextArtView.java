/*
 * A TextView that can draw its text bent along a circular arc instead of in a straight line.
 * onDraw checks the curving angle given to setCurvingAngle and, when curving applies, hands off to
 * drawCurvedText. That method builds an arc path whose length matches the measured text width and
 * draws the text along it with the view's own paint. The shadow colour, seek bar values, font and
 * style positions and initial font name are only stored and returned here and take no part in
 * drawing. setShadowLayer applies the shadow to the paint and switches the view to a software
 * layer.
 */
package com.km.textartlib;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextArtLibTextArtView extends TextView 
{
	/**
	 * Reused between draws; drawCurvedText resets it before adding each new arc, so arcs from
	 * earlier frames never pile up in it.
	 */
	private Path arcPath = new Path();
	/**
	 * Curve amount in degrees. The default of 0 keeps normal straight TextView drawing.
	 */
	private int curvingAngle = 0;
	private int shadowColor;
	private int selectedStylePosition = 0;
	private int selectedFontPosition;
	private String initialFontName;
	
	public TextArtLibTextArtView(Context context) {
		super(context);
		// All four constructors set the same default, so the shadow colour starts green whichever
		// one the inflater or caller uses.
		shadowColor = Color.GREEN;
		
	}
	
	public TextArtLibTextArtView(Context context, AttributeSet attr)
	{
		super(context, attr);
		shadowColor = Color.GREEN;
	}
	public TextArtLibTextArtView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		shadowColor = Color.GREEN;
	}
	
	/**
	 * This constructor exists only on API 21 and later, hence the target API marker.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TextArtLibTextArtView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		shadowColor = Color.GREEN;
	}
	
	public int getmShadowColor() {
		return shadowColor;
	}
	
	public void setmShadowColor(int mShadowColor) {
		this.shadowColor = mShadowColor;
	}

	
	@Override
    protected void onDraw(Canvas canvas) 
	{
		// Any nonzero angle replaces TextView's own drawing entirely; at -6 the arc angle below is
		// 0, so the text is drawn plainly. The save/restore pair keeps
		// canvas state from leaking out of the arc drawing.
		if (curvingAngle != 0 && curvingAngle + 6 != 0) {
            canvas.save();
            // dx and dy of 0 place the arc relative to the view's origin, and a height scale of 1
            // uses the full view height for the bottom-curve case.
            drawCurvedText(canvas, 0, 0, 1f);
            canvas.restore();
            return;
        }
		super.onDraw(canvas);
	}
	
	
	private void drawCurvedText(Canvas canvas, float dx, float dy,
			float heightScale) {
		int angle;
        // Newlines become spaces because a path carries only a single line of text.
        String text = getText().toString().replace("\n", " ");
        // The angle is the requested value plus 6. An angle at or beyond ±360 is pinned to ±359,
        // so the arc never closes into a full circle.
        angle=curvingAngle+6;
        if(angle>=360){
        	angle=359;
		}
		else if(angle<=-360){
			angle=-359;
		}
        
        float textWidth = getPaint().measureText(text);
        float strokeOffset = 0;
        // With a stroked paint, the text is treated as one stroke width wider on each side and
        // drawing starts one stroke width along the path, so the outline at both ends stays on the
        // arc.
        if (getPaint().getStrokeWidth() > 0) {
            textWidth = textWidth + (getPaint().getStrokeWidth() * 2);
            strokeOffset = strokeOffset + getPaint().getStrokeWidth();
        }

        // The diameter of a circle whose |angle|-degree arc is as long as the text. For example,
        // 300 px of text at angle 90 gives 300*360/90/π ≈ 382.
        float diameter = (float) (textWidth * 360 / Math.abs(angle) / Math.PI); // circumference/PI

        // Centres the circle's bounding square horizontally, after truncating dx to int. For a 500
        // px wide view and a 382 px diameter, curveX = 0 + (500 - 2 - 382) / 2 = 58.
        float curveX = (int) dx
                + ((getWidth() - 2.0F - diameter) / 2);
        float curveY = (int) dy;

        Paint.FontMetrics metrics = getPaint().getFontMetrics();
        int startingAngle;
        // For a positive angle the circle hangs from the top edge. Subtracting the ascent, which
        // is negative, moves it down so the glyphs fit above the arc. The arc is centred on 270
        // degrees, the top of the circle in Android's clockwise-from-east angles.
        if (angle > 0) { // Top side curving upwards/downwards
            curveY = curveY - metrics.ascent;
            if (getPaint().getStrokeWidth() > 0) {
                curveY = curveY + getPaint().getStrokeWidth();
            }
            startingAngle = 270;
        } else { // Bottom side curving upwards/downwards
            // For a negative angle the circle's bottom sits at the bottom of the scaled view
            // height, raised by the descent. The arc is centred on 90 degrees, the bottom of the
            // circle.
            curveY = curveY
                    + ((((getHeight() * heightScale) - 2.0F)
                            - diameter - metrics.descent));
            if (getPaint().getStrokeWidth() > 0) {
                curveY = curveY - getPaint().getStrokeWidth();
            }
            startingAngle = 90;
        }

        arcPath.reset();
        // The sweep is centred on startingAngle using integer halving. For angle 90 it starts at
        // 270 - 45 = 225 and sweeps clockwise to 315. For angle -90 it starts at 90 + 45 = 135 and
        // sweeps counter-clockwise to 45, so the bottom text still runs left to right.
        arcPath.addArc(new RectF(curveX, curveY, curveX + diameter, curveY
                + diameter), startingAngle - (angle / 2), angle);

        // strokeOffset shifts the start along the path; a vertical offset of 0 keeps the baseline
        // on the arc.
        canvas.drawTextOnPath(text, arcPath, strokeOffset, 0, getPaint());
    }
	
	
	
	public int getCurvingAngle() {
		return curvingAngle;
	}

	/**
	 * Only stores the value and requests no redraw; the new angle shows at the next onDraw.
	 */
	public void setCurvingAngle(int curvingAngle) {
		this.curvingAngle = curvingAngle;
	}
	
	public int getTextSizeSeekBarValue() {
		return textSizeSeekBarValue;
	}

	public void setTextSizeSeekBarValue(int textSizeSeekBarValue) {
		this.textSizeSeekBarValue = textSizeSeekBarValue;
	}

	private int curveSeekBarValue;
	private int textSizeSeekBarValue;
	
	/**
	 * The shadow goes straight onto the paint used by drawCurvedText. On API 11 and later the view
	 * is switched to a software layer, then it is invalidated, and finally the superclass records
	 * the same shadow values.
	 */
	@Override
	public void setShadowLayer(float radius,float dx,float dy,int color)
	{
		getPaint().setShadowLayer(radius,dx,dy,color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        		setLayerType(View.LAYER_TYPE_SOFTWARE,getPaint());
        invalidate();
        super.setShadowLayer(radius, dx, dy, color);
    }

	public int getCurveseekbarvalue() {
		return curveSeekBarValue;
	}

	public void setCurveseekbarvalue(int curveseekbarvalue) {
		this.curveSeekBarValue = curveseekbarvalue;
	}

	public int getSelectedFontPosition() {
		return selectedFontPosition;
	}

	public void setSelectedFontPosition(int selectedFontPosition) {
		this.selectedFontPosition = selectedFontPosition;
	}

	public int getSelectedStylePosition() {
		return selectedStylePosition;
	}

	public void setSelectedStylePosition(int selectedStylePosition) {
		this.selectedStylePosition = selectedStylePosition;
	}
	
	public void setInitialFontName(String initialFontName)
	{
		this.initialFontName=initialFontName;
	}

	public String getInitialFontName() {
		return initialFontName;
	}
}
