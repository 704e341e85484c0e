package com.km.waterfallcollage.listener;

/**
 * Host of a colour choice (the brush picker).
 */
public interface ColorListener {

    /** The colour the user picked, as ARGB. */
    void onColorChanged(int color);
}
