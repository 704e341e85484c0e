/*
 * Checks that the sticker picker keeps its choices across categories and returns them as asset
 * URIs. The test picks one sticker in the first category, switches to the second category and
 * picks another, then presses done. Each returned URI is loaded through Universal Image Loader,
 * the way the editors load it, and must decode to an image with a transparent corner.
 */
package com.km.gallerywithstickerlibrary.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.GridView;

import com.km.waterfallcollage.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerCategoryActivityTest {

    // Started with no extras, as the editors start it; each returned entry is loaded as they load it.
    @Test
    public void returnsChosenStickersAsLoaderUris() throws Exception {
        // Built with no intent extras, so the activity must fall back to its defaults.
        Activity activity = Robolectric.buildActivity(StickerCategoryActivity.class).setup().get();
        ViewGroup categories = (ViewGroup) activity.findViewById(R.id.h6_stickerCategories);
        GridView grid = (GridView) activity.findViewById(R.id.h6_stickerGrid);
        // At least two categories are needed so the second tab can be clicked.
        assertTrue(categories.getChildCount() >= 2);
        // Item 0 of the first category, then item 1 of the second. The result holding two paths
        // shows that switching category keeps the earlier choice.
        grid.performItemClick(null, 0, 0);
        categories.getChildAt(1).performClick();
        grid.performItemClick(null, 1, 1);
        activity.findViewById(R.id.h6_stickerDone).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> paths = shadowOf(activity).getResultIntent().getStringArrayListExtra("StickerpathList");
        assertEquals(2, paths.size());
        for (String uri : paths) {
            assertTrue(uri, uri.startsWith("assets://stickers/"));
            Bitmap sticker = ImageLoader.getInstance().loadImageSync(uri);
            assertNotNull(uri, sticker);
            // An unsigned shift by 24 leaves only the alpha byte, so 0 means the top-left pixel is
            // fully transparent.
            assertEquals(0, sticker.getPixel(0, 0) >>> 24); // transparent around the shape
        }
    }
}
