package com.km.waterfallcollage;

import android.app.Activity;

/** The editor jobs on frame 0, a bundled landscape frame. */
public class EditLandscapeScreenTest extends EditorTestBase {
    @Override
    Class<? extends Activity> editor() {
        return EditLandscapeScreen.class;
    }

    @Override
    int frameIndex() {
        return 0;
    }
}
