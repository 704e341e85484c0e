/*
 * Entry screen for the cut-and-paste tools, which sends each button to the next activity according
 * to what is in the EffectBitmaps.savePath folder. Cut opens the gallery picker with request 200,
 * and onActivityResult then hands the picked path, any licence key and the mode flags to
 * StickerActivity and closes this screen. Paste and advanced editing open frame selection or the
 * saved-image grid when the folder has entries, and open Start with an isPaste or isTrim flag when
 * it has none. An interstitial is shown on entry and on back if one is ready, and a banner fills
 * the bottom frame.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.ads.client.BannerAds;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.waterfallcollage.FrameSelectionScreen;
import com.km.waterfallcollage.R;

import java.io.File;

/**
 * Start screen for cut, paste and advanced editing; cut goes through a gallery picker and then
 * StickerActivity in cut mode.
 */
public class CutPasteFrames extends Activity {

	/**
	 * cutMode and collageMode are forwarded to StickerActivity as iscut and iscollage, and
	 * cutSelected is forwarded to the gallery as isCutSelected.
	 */
	private boolean cutMode = false;
	private boolean pasteAllowed = true;
	Uri imageUri = null;
	String selectedPath;
	private boolean cutSelected;
	private boolean collageMode;
	private String licenceKey;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_cp);
		if (com.ads.client.AdManager.isInterstitialReady(getApplication())) {
			com.ads.client.AdManager.showInterstitial();
		}
		
		FrameLayout adFrame = (FrameLayout)findViewById(R.id.adViewBottom);
		BannerAds.loadBanner(CutPasteFrames.this, adFrame, 2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pasteAllowed = true;
	}

	@Override
	public void onBackPressed() {
		if (com.ads.client.AdManager.isInterstitialReady(getApplication())) {
			com.ads.client.AdManager.showInterstitial();
		}
		super.onBackPressed();
	}

	public void onCut(View v) {
		cutMode = true;
		collageMode = false;
		cutSelected = true;
		openCutGallery();

	}

	public void onAdvanced(View v) {
		File folder = new File(EffectBitmaps.savePath);

		// Start opens with isTrim when the folder is missing, cannot be listed or holds no
		// entries; a folder with any entry, PNG or not, goes to the grid.
		if (!folder.exists() || folder.listFiles() == null
				|| (folder.exists() && folder.listFiles().length <= 0)) {
			Intent i = new Intent(this, Start.class);
			i.putExtra("isTrim", true);
			startActivity(i);
		} else {
			Intent i = new Intent();
			i.setClass(CutPasteFrames.this, EditGalleryActivity.class);
			startActivity(i);
		}
	}

	public void onPaste(View v) {
		// Set false on the first tap and reset in onResume, so a double tap opens one screen.
		if (pasteAllowed) {
			pasteAllowed = false;

			File folder = new File(EffectBitmaps.savePath);

			// This is the reverse of the check in onAdvanced: at least one entry of any kind opens
			// frame selection.
			if (folder.exists() && folder.listFiles() != null
					&& folder.listFiles().length > 0) {
				cutMode = false;
				collageMode = false;
				cutSelected = false;
				openPasteFrames();

			} else {
				Intent i = new Intent(this, Start.class);
				i.putExtra("isPaste", true);
				startActivity(i);
			}
		}
	}

	public void openPasteFrames() {
		Intent i = new Intent(this, FrameSelectionScreen.class);
		i.putExtra("paste_photo",true);
		startActivity(i);
	}

	public void openCutGallery() {
		Intent i = new Intent(this, GalleryTabActivity.class);
		i.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.title_choose_img_for_cut_frames));
		i.putExtra("isCutSelected", cutSelected);
		i.putExtra("cutpastescreen", true);
		startActivityForResult(i, 200);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			 // Cleared on every result so a key from an earlier pick is never forwarded to
			 // StickerActivity.
			 licenceKey = null;

			if (resultCode == Activity.RESULT_OK) {

				// Only request 200 with RESULT_OK is acted on; other results, and any exception
				// (which is printed), leave this screen open.
				switch (requestCode) {
				case 200:
					if (data != null) {
						selectedPath = data.getStringExtra("path");
						if (data.getStringExtra("license") != null) {
							licenceKey = data.getStringExtra("license");
						}

						Intent i = new Intent();
						i.setClass(CutPasteFrames.this, StickerActivity.class);
						i.putExtra("url", selectedPath);
						i.putExtra("iscut", cutMode);
						i.putExtra("license", licenceKey);
						i.putExtra("iscollage", collageMode);
						startActivity(i);
						// Closing this screen means back from StickerActivity does not return here.
						finish();
					} else {
						// This only sets the result this screen would return to its own caller,
						// and the screen stays open.
						setResult(RESULT_CANCELED);
					}
					break;

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	public void onClickSetting(View view) {
		startActivity(new Intent(this,SettingScreen.class));
	}
}
