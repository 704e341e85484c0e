/*
 * Empties the container and adds one vertical item for each entry of images, with the icon above
 * its label. Tapping an item sends that icon's drawable id to the listener.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills a menu row with one icon-and-label item per effect.
 */
public class TextureMenuHelper {

	public static void createMenu(Context context, LinearLayout container, final EffectSelectListener listener,
			final int[] images, int[] labels) {
		container.removeAllViews();
		// 6 dp in pixels: at a density of 2.0 that is 12 px; the cast drops any fraction.
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		// labels is indexed by the same i, so it needs at least as many entries as images.
		for (int i = 0; i < images.length; i++) {
			final int image = images[i];
			LinearLayout item = new LinearLayout(context);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setPadding(padding, padding, padding, padding);

			ImageView icon = new ImageView(context);
			icon.setImageResource(image);
			item.addView(icon);

			TextView label = new TextView(context);
			label.setText(labels[i]);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			item.addView(label);

			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// image is a final copy made in each pass, so each item reports its own id.
					listener.onEffectSelected(image);
				}
			});
			container.addView(item);
		}
	}
}
