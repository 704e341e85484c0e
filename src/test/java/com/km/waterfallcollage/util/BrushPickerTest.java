/*
 * Tests BrushPicker with a host that records the size and colour reported to it. Moving the size
 * bar and tapping a swatch reports nothing until Done. Done then reports both values, stores the
 * colour in the default shared preferences and closes the dialog.
 */
package com.km.waterfallcollage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.listener.ColorListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrushPickerTest {

    /** An editor as ES, EL and FB are: BrushListener and ColorListener. */
    static class Host extends ContextWrapper implements BrushListener, ColorListener {
        /**
         * -1 marks that no size has been reported yet.
         */
        int size = -1;
        int color;

        Host(Activity base) {
            super(base);
        }

        @Override
        public void onBrushSizeChanged(int size) {
            this.size = size;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
        }

        @Override
        public void onColorChanged(int color) {
            this.color = color;
        }
    }

    @Test
    public void doneReportsSizeAndColourToTheHostAndKeepsTheColourForTheCover() {
        Host host = new Host(Robolectric.buildActivity(Activity.class).setup().get());
        // The picker starts at size 10 and white; the test then changes both before pressing Done.
        BrushPicker picker = new BrushPicker(host, 10, Color.WHITE);
        picker.show();

        // A bar progress of 24 is reported as size 25, one more than the progress.
        picker.sizeBar.setProgress(24);
        // The swatch at index 2 in the palette gives Color.RED.
        picker.palette.getChildAt(2).performClick();
        assertEquals(-1, host.size);
        picker.doneButton.performClick();

        assertEquals(25, host.size);
        assertEquals(Color.RED, host.color);
        // FacebookCoverActivity starts its brush with this colour.
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(host).getInt("color_1", 0));
        // Pressing Done also dismisses the picker dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
