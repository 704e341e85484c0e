/*
 * Builds a feathered circular mask from Spot circles and decodes drawables at a sample size based
 * on the screen. composeFrame scales the spots in place, stamps a shape drawable onto an offscreen
 * ARGB mask for each spot, tints the mask red and crops it to the last spot's box. The decode
 * helpers read the bounds first, then decode at half size when the image is larger than the
 * display in either direction. The public statics are shared by all callers and overwritten on
 * each call.
 */
package com.km.waterfallcollage.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.List;

/**
 * Responsible for compositing frames by using the frame mask and spots.
 */
public class FrameCompositor {

	/**
	 * Set only by decodeSampledBitmapRecording, for images that are not wider than tall, squares
	 * included.
	 */
	public static int portraitSampleSize;
	public static  int landscapeSampleSize;





	/**
	 * Scales every Spot in place by width/frameWidth, also using that ratio for height, so calling
	 * twice with the same list scales twice. The list must be non-empty, or finalRect stays null
	 * and the crop throws.
	 */
	public  static Bitmap composeFrame(Context context,List<Spot> list,float width,float height,int resId,float frameWidth,float frameHeight){
		float ratio = width/frameWidth;
		// Kept statically for later readers. For example, width 400 over frameWidth 800 gives 0.5,
		// so {650,130,90,0} becomes {325,65,45,0}.
		FrameCompositor.ratio = ratio;
		Log.e("ration",ratio+"");
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setX(list.get(i).getX()*ratio);
			list.get(i).setY(list.get(i).getY()*ratio);
			list.get(i).setRadiusX(list.get(i).getRadiusX()*ratio);
			list.get(i).setRadiusY(list.get(i).getRadiusY()*ratio);
		}
		Bitmap shapeBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		Rect shapeSrcRect = new Rect(0, 0, shapeBitmap.getWidth(), shapeBitmap.getHeight());
		Bitmap mask=Bitmap.createBitmap((int)width,(int)height,
				Bitmap.Config.ARGB_8888);
		Canvas maskCanvas=new Canvas(mask);
		Paint p=new Paint();
		p.setAntiAlias(true);
		p.setFlags(Paint.DITHER_FLAG);
		p.setFlags(Paint.ANTI_ALIAS_FLAG);

		Paint maskPaint =new Paint();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setAntiAlias(true);
		maskPaint.setFlags(Paint.DITHER_FLAG);
		maskPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		// DST_OUT erases mask pixels wherever the shape is opaque, so each stamp clears its area
		// before the draw with p, and that draw replaces the earlier rings rather than adding to
		// them.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		Rect finalRect=null;
		for(int i=0;i<list.size();i++){
			final Spot spot=list.get(i);
			float r=spot.getRadiusY();
			// With radiusY 4 this is 64, giving ring alphas 0, 64, 128 and 192 from the outside
			// in. With radiusY 0, as in every FrameFactory layout row, the ring loop runs zero
			// times and only the solid disc is drawn.
			final float stepUnit=256/r;
			int count=0;
			// Draw shrinking rings with rising alpha to feather the edge
			Rect canvasDestRect=new Rect((int)(spot.getX()-(spot.getRadiusX()+spot.getRadiusY())),(int)(spot.getY()-(spot.getRadiusX()+spot.getRadiusY())),
					(int)(spot.getX()+(spot.getRadiusX()+spot.getRadiusY())),(int)(spot.getY()+(spot.getRadiusX()+spot.getRadiusY())));
			// One pass per whole pixel of radiusY, shrinking the box by one pixel on each side;
			// radiusX 45 and radiusY 4 give j = 49, 48, 47, 46.
			for(int j = (int) (spot.getRadiusX()+spot.getRadiusY()); j > spot.getRadiusX(); j--){
				p.setAlpha((int)(count*stepUnit));

				maskCanvas.drawBitmap(shapeBitmap, shapeSrcRect, canvasDestRect, maskPaint);
				maskCanvas.drawBitmap(shapeBitmap, shapeSrcRect, canvasDestRect, p);

				canvasDestRect.left++;
				canvasDestRect.right--;
				canvasDestRect.top++;
				canvasDestRect.bottom--;
				count++;
			}
			Rect afterCircleRect=new Rect((int)(spot.getX()-spot.getRadiusX()),(int)(spot.getY()-spot.getRadiusX()),
					(int)(spot.getX()+spot.getRadiusX()),(int)(spot.getY()+spot.getRadiusX()));
			p.setAlpha(255);
			maskCanvas.drawBitmap(shapeBitmap, shapeSrcRect, afterCircleRect, maskPaint);
			maskCanvas.drawBitmap(shapeBitmap, shapeSrcRect, afterCircleRect, p);
			// Replaced for every spot, so only the last spot's outer box sets the crop.
			finalRect=new Rect((int)(spot.getX()-(spot.getRadiusX()+spot.getRadiusY())),(int)(spot.getY()-(spot.getRadiusX()+spot.getRadiusY())),
					(int)(spot.getX()+(spot.getRadiusX()+spot.getRadiusY())),(int)(spot.getY()+(spot.getRadiusX()+spot.getRadiusY())));
		}

		// SRC_IN keeps each pixel's mask alpha and paints it red.
		maskCanvas.drawColor(Color.RED, PorterDuff.Mode.SRC_IN);
		System.gc();
		// createBitmap throws if this box has a negative corner or extends past the mask, so the
		// last scaled circle must lie fully inside width by height.
		Bitmap toSaveBitmap=Bitmap.createBitmap(mask, finalRect.left, finalRect.top, finalRect.width(), finalRect.height());
		return toSaveBitmap;
	}

		public static float ratio;
	public static Bitmap decodeSampledBitmap(Context mContext, int resId) {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), resId, options);
		// Example: a 1600x960 image on a 1080-pixel-wide display exceeds the width and decodes at
		// 800x480.
		if(options.outHeight > displayMetrics.heightPixels || options.outWidth > displayMetrics.widthPixels)
		{
			options.inSampleSize = 2;
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(mContext.getResources(), resId, options);
	}

	public static Bitmap decodeSampledBitmapRecording(Context mContext, int resId) {
		DisplayMetrics displayMetrics = new DisplayMetrics();

		((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), resId, options);

		if(options.outHeight > displayMetrics.heightPixels || options.outWidth > displayMetrics.widthPixels)
		{
			options.inSampleSize = 2;
		}

		// The recorded value is 2, or the options default when no downsampling was chosen.
		if(options.outWidth > options.outHeight){
			landscapeSampleSize = options.inSampleSize;
		}else{
			portraitSampleSize = options.inSampleSize;
		}

		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeResource(mContext.getResources(), resId, options);
	}

}
