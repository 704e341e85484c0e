/*
 * Builds a colour matrix for each effect, and the private filter method draws the source through
 * it onto a new bitmap of the same size; old photo and alternate each join two matrices with
 * postConcat, so the second matrix acts on the first one's output.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Colour effects. Each returns a new ARGB bitmap and keeps the source's transparency.
 */
public class EffectProcessor {

	public static Bitmap applyBlackAndWhite(Bitmap src) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into a weighted grey of its red, green and blue, and
		// leaves alpha as it was.
		matrix.setSaturation(0);
		return filter(src, matrix);
	}

	public static Bitmap applySepia(Bitmap src) {
		return filter(src, sepia());
	}

	/**
	 * Sepia with lifted blacks and lower contrast, like a faded print.
	 */
	public static Bitmap applyOldPhoto(Bitmap src) {
		ColorMatrix matrix = sepia();
		// Each channel is scaled to 60% and then lifted: black (0,0,0) becomes (70,55,35), and a
		// red of 255 becomes 0.6*255+70, about 223.
		ColorMatrix fade = new ColorMatrix(new float[] {
				0.6f, 0, 0, 0, 70,
				0, 0.6f, 0, 0, 55,
				0, 0, 0.6f, 0, 35,
				0, 0, 0, 1, 0 });
		matrix.postConcat(fade);
		return filter(src, matrix);
	}

	/**
	 * A cool blue-grey tone.
	 */
	public static Bitmap applyAlternateFilter(Bitmap src) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0.3f);
		ColorMatrix tint = new ColorMatrix();
		// Blue is raised by 10%, so a blue of 240 would reach 264; the colour filter clamps it to
		// 255.
		tint.setScale(0.85f, 0.95f, 1.1f, 1f);
		matrix.postConcat(tint);
		return filter(src, matrix);
	}

	private static ColorMatrix sepia() {
		return new ColorMatrix(new float[] {
				0.393f, 0.769f, 0.189f, 0, 0,
				0.349f, 0.686f, 0.168f, 0, 0,
				0.272f, 0.534f, 0.131f, 0, 0,
				0, 0, 0, 1, 0 });
	}

	private static Bitmap filter(Bitmap src, ColorMatrix matrix) {
		// The output is ARGB_8888 whatever the source config is, and it starts fully transparent,
		// so pixels the source leaves transparent stay transparent.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}
}
