package com.km.waterfallcollage.cutpaste.util.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import com.km.waterfallcollage.R;

import java.io.File;

/**
 * Where cut-outs live, the effect menu, and the bitmaps EditActivity's effects work on.
 */
public class EffectBitmaps {

	/**
	 * One folder for cutting and for finding cut-outs. It lies outside DCIM, so saves and "move to
	 * gallery" never pick it, and it is not AppConstants.cutDirectory, which the cover screen
	 * deletes on exit.
	 */
	public static String cutPhotoPath = Environment.getExternalStorageDirectory()
			+ File.separator + "WaterfallCollage" + File.separator + ".cutouts";
	public static String savePath = cutPhotoPath;

	/** Cuts are saved as "<millis>.png", so no prefix is stripped from the names. */
	public static final String FILE_PREFIX = "";

	public static int[] menuImages = { R.drawable.effect_orignal_normal,
			R.drawable.effect_fliphorizontal_normal, R.drawable.effect_flipvertical_normal,
			R.drawable.effect_blackandwhite_normal, R.drawable.effect_sepia_normal,
			R.drawable.effect_oldphoto_normal };

	public static int[] menuLabels = { R.string.h4_effect_original, R.string.h4_effect_flip_h,
			R.string.h4_effect_flip_v, R.string.h4_effect_black_white, R.string.h4_effect_sepia,
			R.string.h4_effect_old_photo };

	/** The image as it was when the effect menu opened; effects start from it. */
	public static Bitmap baseBitmap;
	/** The image with the current effect. */
	public static Bitmap effectBitmap;
}
