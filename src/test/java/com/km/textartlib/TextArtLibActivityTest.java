/*
 * Checks the text-art screen, which turns typed text into a PNG file with a transparent
 * background. The test starts it with the editor's extras, confirms that done with no text is
 * refused with a toast, and then enters text and sets a curve value. After done it decodes the
 * returned file and counts fully opaque and fully clear pixels.
 */
package com.km.textartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.km.waterfallcollage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextArtLibActivityTest {

    // The extras EditScreen sends; the result decoded as EditScreen decodes it.
    @Test
    public void rendersTextToTransparentPng() throws Exception {
        // Texture off, so the text is drawn in plain paint and its pixels can be fully opaque.
        Intent intent = new Intent().putExtra(TextArtConstants.EXTRA_SHOW_TEXTURE, false)
                .putExtra("IS_LIST_ITEM_SELECTED", false).putExtra("selectedTextureResId", R.drawable.texture_1);
        Activity activity = Robolectric.buildActivity(TextArtLibActivity.class, intent).setup().get();
        // Runs the work posted during setup before the buttons are used.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.h6_textArtDone).performClick();
        // Empty input must not finish the activity; the toast explains why.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.h6_msg_enter_text), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.h6_textArtInput)).setText("Waterfall");
        // Curve -6: the arc angle is 0 there, and the text must still be drawn (plainly).
        ((SeekBar) activity.findViewById(R.id.h6_textArtCurve)).setProgress(360 - 6);
        // The result file's path comes back under "textimgurl".
        activity.findViewById(R.id.h6_textArtDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap text = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getStringExtra("textimgurl"));
        // Text pixels count as opaque and background pixels as clear; partly transparent edge
        // pixels count as neither.
        int opaque = 0, clear = 0;
        for (int y = 0; y < text.getHeight(); y++) {
            for (int x = 0; x < text.getWidth(); x++) {
                // An unsigned shift by 24 leaves only the alpha byte.
                int alpha = text.getPixel(x, y) >>> 24;
                if (alpha == 255) opaque++;
                if (alpha == 0) clear++;
            }
        }
        // More than 50 of each shows that text was drawn and that the background stayed
        // transparent.
        assertTrue(opaque > 50 && clear > 50);
        assertTrue(text.getWidth() > text.getHeight()); // trimmed to the line of text
    }
}
