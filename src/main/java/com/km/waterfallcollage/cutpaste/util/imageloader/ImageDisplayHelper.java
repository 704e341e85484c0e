package com.km.waterfallcollage.cutpaste.util.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.km.waterfallcollage.util.ScaledBitmapDecoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows image files in ImageViews, decoded off the main thread to fit maxWidth x maxHeight.
 */
public class ImageDisplayHelper {
    private Context context;
    private int maxWidth;
    private int maxHeight;
    private ArrayList<LoadTask> pending = new ArrayList<LoadTask>();

    public ImageDisplayHelper(Context context, int maxWidth, int maxHeight) {
        this.context = context.getApplicationContext();
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * path is a plain file path, not a file:// URI.
     */
    public void displayImage(String path, ImageView imageView) {
        // A newer request for the same view replaces the older one.
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).viewRef.get() == imageView) {
                pending.get(i).cancel(true);
                pending.remove(i);
            }
        }
        LoadTask task = new LoadTask(imageView);
        pending.add(task);
        task.execute(path);
    }

    /**
     * Cancels pending loads and lets go of the views waiting for them.
     */
    public void clear() {
        for (LoadTask task : pending) {
            task.cancel(true);
        }
        pending.clear();
    }

    private class LoadTask extends AsyncTask<String, Void, Bitmap> {
        final WeakReference<ImageView> viewRef;

        LoadTask(ImageView imageView) {
            viewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                return ScaledBitmapDecoder.decodeScaled(context, params[0], maxWidth, maxHeight);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            pending.remove(this);
            ImageView imageView = viewRef.get();
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
