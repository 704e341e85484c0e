package com.km.waterfallcollage.listener;

import android.graphics.Bitmap;

/**
 * Host of the brush picker and of BitmapLoadTask.
 */
public interface BrushListener {

    /** The brush size the user picked, in pixels. */
    void onBrushSizeChanged(int size);

    /** The loaded bitmap, or null when loading failed. */
    void onBitmapLoaded(Bitmap bitmap);
}
