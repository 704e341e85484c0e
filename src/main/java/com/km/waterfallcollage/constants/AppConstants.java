/*
 * Holds shared static values: an intent key, a request code, two storage paths built from external
 * storage roots, and the ordered list of ten texture drawables.
 */
package com.km.waterfallcollage.constants;

import android.os.Environment;

import com.km.waterfallcollage.R;

import java.io.File;

public class AppConstants {

	public static String orientationKey = "orientation";
	public static int requestCode = 111;
	/**
	 * Built once when the class loads, so the path reflects the storage root at that moment.
	 */
	public static final String effectsDirectory = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			+ File.separator + "Effects";

	public static final String cutDirectory = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "examplesoft"
			+ File.separator + "PhotoBlendCollage" + File.separator + "Cut";

	public static int[] textureIds = { R.drawable.texture_1,
			R.drawable.texture_2, R.drawable.texture_3, R.drawable.texture_4,
			R.drawable.texture_5, R.drawable.texture_6, R.drawable.texture_7,
			R.drawable.texture_8, R.drawable.texture_9, R.drawable.texture_10 };
}
