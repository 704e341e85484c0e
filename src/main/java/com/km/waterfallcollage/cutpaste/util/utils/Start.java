/*
 * Picks the message from the extras: isPaste is checked first, so it wins when both are set, and
 * with neither the layout's own text stays. onCutPhoto opens the gallery to pick a photo to cut. A
 * RESULT_OK reply with a path passes that path and its license to StickerActivity in cut mode, not
 * collage mode, and closes this screen.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.waterfallcollage.R;

/**
 * Shown when Advanced ("isTrim") or Paste ("isPaste") finds no cut-out yet: tells the user to cut
 * a photo first and leads into the cut flow.
 */
public class Start extends Activity {

	/**
	 * Matched in onActivityResult so that only the gallery's reply is acted on.
	 */
	private static final int REQUEST_CUT_PHOTO = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		TextView message = (TextView) findViewById(R.id.textStartMessage);
		if (getIntent().getBooleanExtra("isPaste", false)) {
			message.setText(R.string.h4_start_paste_message);
		} else if (getIntent().getBooleanExtra("isTrim", false)) {
			message.setText(R.string.h4_start_trim_message);
		}
	}

	public void onCutPhoto(View view) {
		Intent i = new Intent(this, GalleryTabActivity.class);
		i.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.title_choose_img_for_cut_frames));
		i.putExtra("isCutSelected", true);
		i.putExtra("cutpastescreen", true);
		startActivityForResult(i, REQUEST_CUT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled reply, or one with no path, leaves the user on this screen.
		if (requestCode == REQUEST_CUT_PHOTO && resultCode == RESULT_OK && data != null
				&& data.getStringExtra("path") != null) {
			Intent i = new Intent(this, StickerActivity.class);
			i.putExtra("url", data.getStringExtra("path"));
			i.putExtra("iscut", true);
			i.putExtra("license", data.getStringExtra("license"));
			i.putExtra("iscollage", false);
			startActivity(i);
			// Finishing means that going back from StickerActivity skips this screen.
			finish();
		}
	}
}
