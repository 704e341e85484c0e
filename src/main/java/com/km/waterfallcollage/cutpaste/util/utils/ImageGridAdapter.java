/*
 * Inflates a row, or reuses the recycled one, for each item, sets its label and hands the
 * thumbnail to one ImageDisplayHelper that all cells share. That helper is sized to a square a
 * third of the screen width wide, and listener gives the owner a way to clear it and stop the
 * loads still pending.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpaste.util.imageloader.ImageDisplayHelper;

import java.util.ArrayList;

/**
 * Grid cells of saved cut-outs: a thumbnail and its date label.
 */
public class ImageGridAdapter extends ArrayAdapter<ImageItem> {

	public interface LoadCanceller {
		void cancel();
	}

	private int layoutResourceId;
	private final ImageDisplayHelper thumbnails;
	/** Stops the thumbnail loads still pending. */
	public LoadCanceller listener;

	public ImageGridAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		// On a screen 1080 px wide, thumbnails are asked for at 360x360.
		int size = context.getResources().getDisplayMetrics().widthPixels / 3;
		thumbnails = new ImageDisplayHelper(context, size, size);
		listener = new LoadCanceller() {
			@Override
			public void cancel() {
				thumbnails.clear();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		ImageItem item = getItem(position);
		TextView label = (TextView) row.findViewById(R.id.gridLabel);
		ImageView image = (ImageView) row.findViewById(R.id.gridThumbnail);
		label.setText(item.getLabel());
		// Emptying the image first keeps a reused row from showing the previous item's thumbnail
		// while the new one loads.
		image.setImageDrawable(null);
		thumbnails.displayImage(item.getPath(), image);
		return row;
	}
}
