/*
 * Shows the sticker images bundled in the app's assets one category at a time and returns those
 * the user toggled on. Category names come from the entries under stickers. Each category button
 * calls showCategory, which refills the shared adapter with full loader URIs. The selected set
 * holds these URIs and is shared with the adapter for marks, so a choice survives switching
 * categories and the result can mix categories.
 */
package com.km.gallerywithstickerlibrary.sticker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.waterfallcollage.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * Sticker picker. The categories are the folders of the bundled assets/stickers; a category's
 * stickers show in a grid, and tapping toggles one. Done returns the chosen stickers, from any
 * category, as "assets://stickers/<category>/<file>" loader URIs in "StickerpathList" (RESULT_OK).
 */
public class StickerCategoryActivity extends Activity {

    private static final String STICKER_FOLDER = "stickers";

    private final LinkedHashSet<String> selected = new LinkedHashSet<String>();
    private GalleryTabActivity.ThumbAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_category);
        // Items are already complete URIs, so no prefix is added.
        adapter = new GalleryTabActivity.ThumbAdapter(this, "", selected);
        GridView grid = (GridView) findViewById(R.id.h6_stickerGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String uri = adapter.items.get(position);
                // Toggles the sticker, with no limit on how many are chosen.
                if (!selected.remove(uri)) {
                    selected.add(uri);
                }
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.h6_stickerDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one sticker must be chosen before anything is returned.
                if (selected.isEmpty()) {
                    Toast.makeText(StickerCategoryActivity.this, R.string.h6_msg_choose_sticker, Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("StickerpathList", new ArrayList<String>(selected)));
                finish();
            }
        });

        LinearLayout categoryBar = (LinearLayout) findViewById(R.id.h6_stickerCategories);
        // Some asset managers list nested entries as "category/file"; the first segment is the
        // category either way.
        LinkedHashSet<String> categories = new LinkedHashSet<String>();
        // split("/")[0] gives "animals" for both "animals" and "animals/cat.png". The set drops
        // repeats and keeps the sorted order that list returns.
        for (String entry : list(STICKER_FOLDER)) {
            categories.add(entry.split("/")[0]);
        }
        for (final String category : categories) {
            Button button = new Button(this);
            button.setText(category);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategory(category);
                }
            });
            categoryBar.addView(button);
        }
        // The first category is shown on entry. With no categories the grid stays empty.
        if (!categories.isEmpty()) {
            showCategory(categories.iterator().next());
        }
    }

    private void showCategory(String category) {
        String folder = STICKER_FOLDER + "/" + category;
        // Only the grid contents change; the selection is left as it is.
        adapter.items.clear();
        for (String file : list(folder)) {
            adapter.items.add("assets://" + folder + "/" + file);
        }
        adapter.notifyDataSetChanged();
    }

    private String[] list(String assetFolder) {
        try {
            String[] names = getAssets().list(assetFolder);
            // Strings sort in natural order, so names starting with a capital come before
            // lower-case ones.
            Arrays.sort(names);
            return names;
        } catch (IOException e) {
            // A folder that cannot be listed behaves as empty.
            return new String[0];
        }
    }
}
