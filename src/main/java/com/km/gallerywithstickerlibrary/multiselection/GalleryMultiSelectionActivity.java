/*
 * Lets the user choose several image files and returns them in the order they were picked. The
 * selected set is shared: the click handler toggles paths in it, the ThumbAdapter reads it to mark
 * thumbnails, and Done copies it into the result. Photo scanning and the grid are reused from
 * GalleryTabActivity.
 */
package com.km.gallerywithstickerlibrary.multiselection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.waterfallcollage.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Multi-photo picker over the same photos as GalleryTabActivity. Tapping toggles a photo; Done
 * returns the chosen paths, in the order chosen, as "arrayImage" (RESULT_OK). Fewer than
 * EXTRA_MIN_SELECTION is refused with a message, and so is a photo beyond EXTRA_MAX_SELECTION.
 */
public class GalleryMultiSelectionActivity extends Activity {

    /**
     * A LinkedHashSet keeps insertion order, which becomes the order of the returned list. The
     * same instance is handed to the adapter.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<String>();
    private GalleryTabActivity.ThumbAdapter adapter;
    private TextView countView;
    private int minCount;
    private int maxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_multi_selection);
        Intent intent = getIntent();
        // Without these extras at least one photo is required and there is no upper limit.
        minCount = intent.getIntExtra(GalleryExtras.EXTRA_MIN_SELECTION, 1);
        maxCount = intent.getIntExtra(GalleryExtras.EXTRA_MAX_SELECTION, Integer.MAX_VALUE);
        String title = intent.getStringExtra(GalleryExtras.EXTRA_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.h6_galleryTitle)).setText(title);
        }
        View done = findViewById(R.id.h6_galleryDone);
        // 0 means no drawable was given, so the layout's own background stays.
        int doneDrawable = intent.getIntExtra(GalleryExtras.EXTRA_DONE_BUTTON_DRAWABLE, 0);
        if (doneDrawable != 0) {
            done.setBackgroundResource(doneDrawable);
        }
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected.size() < minCount) {
                    Toast.makeText(GalleryMultiSelectionActivity.this,
                            getString(R.string.h6_msg_min_photos, minCount), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The set is copied into an ArrayList because the intent extra takes one.
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("arrayImage", new ArrayList<String>(selected)));
                finish();
            }
        });
        countView = (TextView) findViewById(R.id.h6_galleryCount);
        // Shows 0 before any photo is chosen.
        updateCount();

        adapter = new GalleryTabActivity.ThumbAdapter(this, "file://", selected);
        GridView grid = (GridView) findViewById(R.id.h6_galleryGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = adapter.items.get(position);
                // remove returns true when the path was already chosen, which makes the tap a
                // deselect; otherwise the tap is a new pick. With a maximum of 3 and three chosen,
                // a fourth tap only shows the message, while tapping a chosen photo still frees a
                // slot.
                if (!selected.remove(path)) {
                    if (selected.size() >= maxCount) {
                        Toast.makeText(GalleryMultiSelectionActivity.this,
                                getString(R.string.h6_msg_max_photos, maxCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selected.add(path);
                }
                // Redraws every cell so the marks follow the set.
                adapter.notifyDataSetChanged();
                updateCount();
            }
        });
        GalleryTabActivity.loadPhotos(adapter, findViewById(R.id.h6_galleryEmpty));
    }

    private void updateCount() {
        countView.setText(String.valueOf(selected.size()));
    }
}
