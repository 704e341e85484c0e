/*
 * Lets the user pick one image file from the device. onCreate puts a ThumbAdapter into the grid
 * and calls loadPhotos, which walks DCIM and Pictures on a background thread through findPhotos
 * and collect. It then swaps the found paths into the adapter on the main thread, and a tap
 * returns the path at that grid position. loadPhotos, findPhotos and ThumbAdapter are static so
 * the other pickers can reuse the same scan and grid. The adapter's public items list is the state
 * they all index by position.
 */
package com.km.gallerywithstickerlibrary.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.km.waterfallcollage.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Single-photo picker. Lists the image files under the device's DCIM and Pictures folders, newest
 * first, and returns the tapped one's absolute path as "path" (RESULT_OK). Back returns nothing.
 */
public class GalleryTabActivity extends Activity {

    private ThumbAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_tab);
        String title = getIntent().getStringExtra(GalleryExtras.EXTRA_TITLE);
        if (title != null) {
            ((TextView) findViewById(R.id.h6_galleryTitle)).setText(title);
        }
        adapter = new ThumbAdapter(this, "file://", null);
        GridView grid = (GridView) findViewById(R.id.h6_galleryGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same items list the grid draws, so the path matches the
                // tapped cell.
                setResult(RESULT_OK, new Intent().putExtra("path", adapter.items.get(position)));
                finish();
            }
        });
        loadPhotos(adapter, findViewById(R.id.h6_galleryEmpty));
    }

    /**
     * Fills the adapter with the device's photos in the background; the empty view shows when there
     * are none.
     */
    public static void loadPhotos(final ThumbAdapter adapter, final View emptyView) {
        // The scan runs in doInBackground, off the main thread. onPostExecute runs on the main
        // thread, and that is where the adapter's list is changed.
        new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                return findPhotos();
            }

            @Override
            protected void onPostExecute(ArrayList<String> paths) {
                // Clearing first makes a repeated load replace the list rather than append
                // duplicates.
                adapter.items.clear();
                adapter.items.addAll(paths);
                adapter.notifyDataSetChanged();
                // An empty result shows the empty view. Otherwise the empty view is removed from
                // the layout.
                emptyView.setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }

    /** The absolute paths of the image files under DCIM and Pictures, newest first. */
    static ArrayList<String> findPhotos() {
        File root = Environment.getExternalStorageDirectory();
        List<File> files = new ArrayList<File>();
        // DCIM is walked before Pictures, but the sort below decides the final order.
        collect(new File(root, Environment.DIRECTORY_DCIM), files);
        collect(new File(root, Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The reversed arguments put the newest first. With a modified at 100 and b at 200
                // the result is positive, so b comes before a.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        ArrayList<String> paths = new ArrayList<String>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        return paths;
    }

    // Hidden entries (".thumbnails" and the like) are skipped.
    private static void collect(File dir, List<File> out) {
        // listFiles gives null for a missing folder, a plain file or an unreadable folder, so any
        // of these just adds nothing.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            // Lower-casing with a fixed locale makes the extension test case-insensitive, whatever
            // the device language, so IMG_1.JPG matches.
            String name = f.getName().toLowerCase(Locale.US);
            // The skip covers hidden directories as well, so their whole subtree is never walked.
            if (name.startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                // Recurses depth-first into every visible subfolder, adding to the same out list.
                collect(f, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".bmp") || name.endsWith(".gif")) {
                out.add(f);
            }
        }
    }

    /**
     * Grid of thumbnails loaded by Universal Image Loader from uriPrefix + item. Items in
     * "selected" (if given) are marked.
     */
    public static class ThumbAdapter extends BaseAdapter {
        /**
         * The list is public and mutable. Owners fill it and must call notifyDataSetChanged
         * afterwards, on the main thread.
         */
        public final ArrayList<String> items = new ArrayList<String>();
        private final Context context;
        private final String uriPrefix;
        private final Set<String> selected;

        public ThumbAdapter(Context context, String uriPrefix, Set<String> selected) {
            this.context = context;
            this.uriPrefix = uriPrefix;
            this.selected = selected;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, since items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and only a missing one is inflated.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_gallery_thumb, parent, false);
            }
            String item = items.get(position);
            ImageLoader.getInstance().displayImage(uriPrefix + item, (ImageView) view.findViewById(R.id.h6_thumbImage));
            // The mark is set on every bind, so a recycled row never keeps the mark of the item it
            // showed before.
            view.findViewById(R.id.h6_thumbMark).setVisibility(
                    selected != null && selected.contains(item) ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
