package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.km.waterfallcollage.R;

import java.io.File;

/**
 * Cut and paste settings: shows where the cut-outs are kept and how many there are.
 */
public class SettingScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_screen);
		File[] files = new File(EffectBitmaps.savePath).listFiles();
		int count = files == null ? 0 : files.length;
		((TextView) findViewById(R.id.textCutoutFolder)).setText(
				getString(R.string.h4_setting_cutout_folder, EffectBitmaps.savePath, count));
	}
}
