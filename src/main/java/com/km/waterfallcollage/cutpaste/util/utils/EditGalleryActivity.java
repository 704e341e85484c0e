/*
 * Shows the PNG files saved in EffectBitmaps.savePath as a grid, newest first, and opens
 * AdvancedImageDisplayScreen for a tapped image. onResume reloads the list every time, so files
 * added or removed while the user was away appear on return, and it closes the screen when no
 * image is found. Each label is the time encoded in the file name, or the bare name when that does
 * not parse. The adapter's listener is cancelled before leaving for a tapped image and when the
 * screen is destroyed.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpastenew.AdvancedImageDisplayScreen;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class EditGalleryActivity extends Activity {

	private GridView gridView;
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	private ImageGridAdapter adapter;
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd hh:mm aaa");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editgrid_cp);
		if (com.ads.client.AdManager.isInterstitialReady(getApplication())) {
			com.ads.client.AdManager.showInterstitial();
		}
	}

	@Override
	public void onBackPressed() {
		if (com.ads.client.AdManager.isInterstitialReady(getApplication())) {
			com.ads.client.AdManager.showInterstitial();
		}
		super.onBackPressed();
	}

	@SuppressWarnings("rawtypes")
	private void loadImages() {
		// Starting from a fresh list means a missing or unlistable folder leaves the list empty,
		// which makes onResume close the screen.
		items = new ArrayList<ImageItem>();
		File compressedFolder = new File(EffectBitmaps.savePath);
		if (compressedFolder.exists()) {
			File[] files = compressedFolder.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".png");
				}
			});
			// A folder that cannot be listed, or a plain file, gives null and no images.
			if (files == null) {
				return;
			}
			// Newest files first
			Arrays.sort(files, new Comparator() {
                public int compare ( final Object o1, final Object o2 ) {
                    return compareByDate((File)o1, (File)o2);
                }
                
                public int compareByDate(final File f1, final File f2){
                    final Long long1 = new Long(f2.lastModified());
                    final Long long2 = new Long(f1.lastModified());
                    return long1.compareTo(long2);
                }
            });
			for (int i = 0; i < files.length; i++) {
				// The filter guarantees a ".png" suffix, so lastIndexOf always finds a dot. A name
				// FILE_PREFIX + "1500.png" becomes "1500" and is read as milliseconds since the
				// epoch, while "photo.png" fails to parse and keeps "photo" as its label.
				String fileName = files[i].getName().substring(0, files[i].getName().lastIndexOf("."));
				fileName = fileName.replace(EffectBitmaps.FILE_PREFIX, "");
				
				String date = fileName;
				try {
					date = dateFormat.format(new Date(Long.parseLong(fileName)));
				} catch (Exception e) {
					Log.v("KM","error Formatting",e);
				}
				
				items.add(new ImageItem(date, files[i].getAbsolutePath()));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		loadImages();

		gridView = (GridView) findViewById(R.id.gridView);
		TextView textWarn = (TextView) findViewById(R.id.textWarn);

		if (items.size() > 0) {
			textWarn.setVisibility(View.GONE);
			adapter = new ImageGridAdapter(this, R.layout.row_grid_cp, items);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

							if (adapter.listener != null) {
								adapter.listener.cancel();
							}
							Intent i = new Intent(EditGalleryActivity.this, AdvancedImageDisplayScreen.class);
							i.putExtra("imgPath", items.get(position).getPath());
							startActivity(i);
						}
					});
		} else {
			gridView.setVisibility(View.GONE);
			textWarn.setVisibility(View.VISIBLE);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (adapter != null && adapter.listener != null) {
			adapter.listener.cancel();
		}
		super.onDestroy();
	}
}
