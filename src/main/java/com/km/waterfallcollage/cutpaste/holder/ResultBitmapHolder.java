package com.km.waterfallcollage.cutpaste.holder;

import android.graphics.Bitmap;

/**
 * The last effect result of EditActivity, which the next effect may build on.
 */
public class ResultBitmapHolder {
	public static Bitmap resultBitmap;
}
