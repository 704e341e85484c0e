/*
 * Checks the multi-choice gallery against the minimum and maximum counts passed in its extras.
 * open writes three photos, starts the activity and waits until all three thumbnails are listed.
 * tap then chooses or un-chooses a grid position. The done button returns the chosen paths under
 * "arrayImage", or shows a toast and stays open when the count is out of range.
 */
package com.km.gallerywithstickerlibrary.multiselection;

import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.photo;
import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.waterfallcollage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryMultiSelectionActivityTest {

    /**
     * These three are set by open, which each test must call first.
     */
    Activity activity;
    GalleryTabActivity.ThumbAdapter adapter;
    GridView grid;

    /**
     * Writes three photos, two under DCIM/Camera and one under Pictures, so the grid is expected
     * to hold exactly three items.
     */
    void open(int min, int max) throws Exception {
        photo("DCIM/Camera/1.jpg", 20, 20);
        photo("DCIM/Camera/2.jpg", 20, 20);
        photo("Pictures/3.jpg", 20, 20);
        // The extras FacebookCoverActivity sends, with the counts given.
        Intent intent = new Intent().putExtra(GalleryExtras.EXTRA_TITLE, "Choose 1 to 10 photos")
                .putExtra(GalleryExtras.EXTRA_DONE_BUTTON_DRAWABLE, R.drawable.selector_done_btn)
                .putExtra(GalleryExtras.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(GalleryExtras.EXTRA_MIN_SELECTION, min).putExtra(GalleryExtras.EXTRA_MAX_SELECTION, max)
                .putExtra("isfilmstrip", false).putExtra("multi_selection", true).putExtra("max", 10).putExtra("isFbCover", true);
        activity = Robolectric.buildActivity(GalleryMultiSelectionActivity.class, intent).setup().get();
        grid = (GridView) activity.findViewById(R.id.h6_galleryGrid);
        // Thumbnails load in the background; the test polls until all three have arrived.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        adapter = (GalleryTabActivity.ThumbAdapter) grid.getAdapter();
    }

    /**
     * Positions index adapter.items, so tests read the expected paths from that list rather than
     * assuming a file order.
     */
    void tap(int position) {
        grid.performItemClick(null, position, position);
    }

    @Test
    public void returnsChosenPathsInOrder() throws Exception {
        open(1, 10);
        // Position 2 is tapped before position 0, and the result must keep that tap order rather
        // than the grid order.
        tap(2);
        tap(0);
        activity.findViewById(R.id.h6_galleryDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Arrays.asList(adapter.items.get(2), adapter.items.get(0)),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("arrayImage"));
    }

    @Test
    public void refusesFewerThanMinAndMoreThanMax() throws Exception {
        // With both the minimum and the maximum set to two, taps on 0, 1 and 1 again leave only
        // position 0 chosen.
        open(2, 2);
        tap(0);
        tap(1);
        tap(1); // a second tap un-chooses
        activity.findViewById(R.id.h6_galleryDone).performClick();
        // One choice is below the minimum of two, so done is refused and the activity stays open.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.h6_msg_min_photos, 2), ShadowToast.getTextOfLatestToast());

        // Tapping 2 makes two choices (0 and 2). Tapping 1 would make three, so it is refused with
        // the max toast and the choice stays at 0 and 2.
        tap(2);
        tap(1);
        assertEquals(activity.getString(R.string.h6_msg_max_photos, 2), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.h6_galleryDone).performClick();
        assertTrue(activity.isFinishing());
        // Paths are returned in tap order: 0, then 2.
        assertEquals(Arrays.asList(adapter.items.get(0), adapter.items.get(2)),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("arrayImage"));
    }
}
