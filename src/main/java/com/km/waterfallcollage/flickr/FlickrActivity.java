/*
 * Searches a photo service and turns a chosen hit into a local file for an editor. The search key
 * and button both call search, which checks the query and starts SearchTask; that task fetches and
 * parses the hit list off the UI thread and swaps it into results, which the grid adapter shows.
 * Tapping a grid cell starts DownloadTask, which saves the photo, reads its size to choose between
 * portrait and landscape, and opens the matching screen. Both tasks get their bytes through fetch
 * and show a progress dialog while they run.
 */
package com.km.waterfallcollage.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.km.waterfallcollage.EditLandscapeScreen;
import com.km.waterfallcollage.EditScreen;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpaste.util.utils.StickerActivity;
import com.km.waterfallcollage.util.StreamUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Photo search. The query goes to the photo-search service at the "photosearch.base" address
 * (GET search?text=..., answered with {"photos":[{"title","url","license"}, ...]}); the hits show
 * in a grid. Tapping one downloads the photo to the device and opens the editor the flags name:
 * with "isForPaste" the paste screen (StickerActivity), else EditScreen for a portrait photo and
 * EditLandscapeScreen for a landscape one, each with "url" (the plain file path) and "license".
 */
public class FlickrActivity extends Activity {

    /**
     * Used for both the connect and the read timeout, so a stalled server makes a task fail and
     * show the internet toast.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * One search hit. Each field comes from the JSON key of the same name, and a missing key makes
     * getString throw, which fails the whole search.
     */
    static class Photo {
        String title;
        String url;
        String license;
    }

    /**
     * Read by the adapter and the click listener, and refilled only in SearchTask.onPostExecute on
     * the UI thread, so neither ever sees a half-filled list.
     */
    private final ArrayList<Photo> results = new ArrayList<Photo>();
    private BaseAdapter adapter;
    private EditText queryView;
    /**
     * Only passed on to EditScreen or EditLandscapeScreen; the paste path ignores it.
     */
    private boolean isCollage;
    private boolean isForPaste;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flickr);
        isCollage = getIntent().getBooleanExtra("isCollage", false);
        isForPaste = getIntent().getBooleanExtra("isForPaste", false);

        queryView = (EditText) findViewById(R.id.h6_flickrQuery);
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled here; for any other action this
                // returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.h6_flickrSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one, and inflates a new one only
                // when it does not.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(FlickrActivity.this).inflate(R.layout.item_flickr_result, parent, false);
                }
                Photo photo = results.get(position);
                ((TextView) view.findViewById(R.id.h6_resultTitle)).setText(photo.title);
                ImageLoader.getInstance().displayImage(photo.url, (ImageView) view.findViewById(R.id.h6_resultImage));
                return view;
            }
        };
        GridView grid = (GridView) findViewById(R.id.h6_flickrGrid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes results, the same list the adapter draws from.
                new DownloadTask().execute(results.get(position));
            }
        });
    }

    private void search() {
        // Trimming makes a query of only spaces count as empty, so it shows the hint instead of
        // sending a request.
        String query = queryView.getText().toString().trim();
        if (query.length() == 0) {
            Toast.makeText(this, R.string.h6_msg_enter_search, Toast.LENGTH_SHORT).show();
            return;
        }
        new SearchTask().execute(query);
    }

    /**
     * Reads the whole response body into memory and must run off the UI thread. Any status other
     * than 200 becomes an exception such as "HTTP 404". The finally block closes the stream and
     * disconnects on every path, including a throw.
     */
    private static byte[] fetch(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            StreamUtils.closeQuietly(in);
            connection.disconnect();
        }
    }

    /** Runs a search; null results mean the service could not be reached. */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<Photo>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(FlickrActivity.this, null, getString(R.string.h6_msg_searching));
        }

        @Override
        protected ArrayList<Photo> doInBackground(String... params) {
            try {
                // The base address comes from a system property, with a local default. The query
                // is URL-encoded as UTF-8, so "blue sky" is sent as "blue+sky", and the reply is
                // decoded as UTF-8.
                String json = new String(fetch(System.getProperty("photosearch.base", "http://127.0.0.1:8766/") + "search?text=" + URLEncoder.encode(params[0], "UTF-8")), "UTF-8");
                JSONArray photos = new JSONObject(json).getJSONArray("photos");
                ArrayList<Photo> found = new ArrayList<Photo>();
                for (int i = 0; i < photos.length(); i++) {
                    JSONObject item = photos.getJSONObject(i);
                    Photo photo = new Photo();
                    photo.title = item.getString("title");
                    photo.url = item.getString("url");
                    photo.license = item.getString("license");
                    found.add(photo);
                }
                return found;
            } catch (Exception e) {
                // Any failure, whether network, HTTP status or malformed JSON, becomes null here,
                // and onPostExecute reports null as a connection problem.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Photo> found) {
            dialog.dismiss();
            // On failure the earlier results stay in the grid.
            if (found == null) {
                Toast.makeText(FlickrActivity.this, R.string.msg_check_internet, Toast.LENGTH_LONG).show();
                return;
            }
            results.clear();
            results.addAll(found);
            adapter.notifyDataSetChanged();
            // The empty message shows only after a search that worked but found no hits.
            findViewById(R.id.h6_flickrEmpty).setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Downloads a hit and opens the editor; a null file means the download failed. */
    private class DownloadTask extends AsyncTask<Photo, Void, File> {
        private ProgressDialog dialog;
        private Photo photo;
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
         * onPostExecute always sees the value.
         */
        private boolean landscape;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(FlickrActivity.this, null, getString(R.string.h6_msg_downloading));
        }

        @Override
        protected File doInBackground(Photo... params) {
            photo = params[0];
            // The timestamp gives each download its own file in the app's external files
            // directory.
            File file = new File(getExternalFilesDir("flickr"), "photo_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = null;
            try {
                byte[] data = fetch(photo.url);
                out = new FileOutputStream(file);
                out.write(data);
                // Closed here so the file is complete before it is handed on; the catch closes it
                // again only if an exception came first.
                out.close();
                // Decodes only the size, with no pixel memory, to check that the bytes are an
                // image and to read their orientation.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Bytes that do not decode as an image remove the file and count as a failed
                // download.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    file.delete();
                    return null;
                }
                // A square photo counts as portrait, so an 800x800 image opens EditScreen.
                landscape = bounds.outWidth > bounds.outHeight;
                return file;
            } catch (Exception e) {
                StreamUtils.closeQuietly(out);
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            dialog.dismiss();
            if (file == null) {
                Toast.makeText(FlickrActivity.this, R.string.msg_check_internet, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent;
            // The paste screen gets the orientation as a flag, while the editor path uses it to
            // choose the screen class.
            if (isForPaste) {
                intent = new Intent(FlickrActivity.this, StickerActivity.class);
                intent.putExtra("paste_photo", true);
                intent.putExtra("isLandscape", landscape);
            } else {
                intent = new Intent(FlickrActivity.this, landscape ? EditLandscapeScreen.class : EditScreen.class);
                intent.putExtra("isCollage", isCollage);
            }
            // A plain file path, not a URI, together with the hit's licence text.
            intent.putExtra("url", file.getAbsolutePath());
            intent.putExtra("license", photo.license);
            startActivity(intent);
        }
    }
}
