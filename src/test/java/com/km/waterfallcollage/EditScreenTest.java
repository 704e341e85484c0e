package com.km.waterfallcollage;

import android.app.Activity;

/** The editor jobs on frame 11, a portrait frame fetched from the frame server stand-in. */
public class EditScreenTest extends EditorTestBase {
    @Override
    Class<? extends Activity> editor() {
        return EditScreen.class;
    }

    @Override
    int frameIndex() {
        return 11;
    }
}
