/*
 * Robolectric tests of FlickrActivity's photo search against the service whose base address the
 * photosearch.base system property holds. search opens a fresh activity, types the query, presses
 * search and polls with waitFor until results fill the grid, the empty view appears or a toast
 * shows, then returns the titles in grid order. pick clicks the matching result and waits for the
 * screen it starts. Setting from makes later opens use the intent a search button really sent, so
 * the paste flow can be checked.
 */
package com.km.waterfallcollage.flickr;

import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.km.waterfallcollage.EditLandscapeScreen;
import com.km.waterfallcollage.EditScreen;
import com.km.waterfallcollage.FrameSelectionScreen;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpaste.util.utils.StickerActivity;
import com.km.waterfallcollage.textoverimageview.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Needs the photo-search stand-in on photosearch.base (run-tests.sh starts it). */
@RunWith(RobolectricTestRunner.class)
public class FlickrActivityTest {

    Activity activity;
    /**
     * The grid of results; its adapter items are FlickrActivity.Photo entries, and search and pick
     * read their titles.
     */
    GridView grid;
    Intent from; // what a search button started, if any

    void open() {
        // The extras FrameSelectionScreen.onClickSearch sends.
        Intent intent = from != null ? from : new Intent().putExtra("isCollage", true).putExtra("isForPaste", false).putExtra("blend_photo", false);
        activity = Robolectric.buildActivity(FlickrActivity.class, intent).setup().get();
        grid = (GridView) activity.findViewById(R.id.h6_flickrGrid);
    }

    List<String> search(String text) throws Exception {
        open(); // a fresh screen, so the wait below can't see an earlier search's results
        ((EditText) activity.findViewById(R.id.h6_flickrQuery)).setText(text);
        // Toasts are cleared so that only a toast from this search can end the wait below.
        ShadowToast.reset();
        activity.findViewById(R.id.h6_flickrSearch).performClick();
        View empty = activity.findViewById(R.id.h6_flickrEmpty);
        waitFor(() -> grid.getAdapter().getCount() > 0 || empty.getVisibility() == View.VISIBLE
                || ShadowToast.getLatestToast() != null);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((FlickrActivity.Photo) grid.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    Intent pick(String title) throws Exception {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((FlickrActivity.Photo) grid.getAdapter().getItem(i)).title.equals(title)) {
                // Every item whose title matches is clicked, with no child view passed.
                grid.performItemClick(null, i, i);
            }
        }
        // waitFor keeps polling until the call returns a non-null intent, which then becomes the
        // result.
        return waitFor(() -> shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchListsMatchingPhotosOnly() throws Exception {
        // Matching ignores case, and every word must match: "green WATERFALL" keeps one of the
        // three titles, and "zebra" matches none and shows the empty view.
        assertEquals(Arrays.asList("Waterfall in the green valley", "Tall falls", "Misty cascade"), search("waterfall"));
        assertEquals(Arrays.asList("Waterfall in the green valley"), search("green WATERFALL"));
        assertEquals(0, search("zebra").size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.h6_flickrEmpty).getVisibility());
    }

    @Test
    public void pickOpensEditorForPhotoShape() throws Exception {
        search("waterfall");
        // A wide photo, 800 pixels, opens EditLandscapeScreen. The licence string, the isCollage
        // flag and the downloaded file's path in url are passed along.
        Intent landscape = pick("Waterfall in the green valley");
        assertEquals(EditLandscapeScreen.class.getName(), landscape.getComponent().getClassName());
        assertEquals("CC BY 2.0 https://creativecommons.org/licenses/by/2.0/", landscape.getStringExtra("license"));
        assertTrue(landscape.getBooleanExtra("isCollage", false));
        Bitmap photo = BitmapFactory.decodeFile(landscape.getStringExtra("url"));
        assertEquals(800, photo.getWidth());

        // After an editor on bundled frame 0 (its frame stays in a static field), the editor makes its
        // frame of the downloaded photo: the photo shown, cells cut into it, licence button shown.
        Robolectric.buildActivity(EditLandscapeScreen.class, new Intent().putExtra("frameindex", 0)).setup();
        Activity editor = Robolectric.buildActivity(EditLandscapeScreen.class, landscape).setup().get();
        DrawView dv = (DrawView) editor.findViewById(R.id.drawView);
        // Polls until the view has been laid out, then takes the first cell's rectangle.
        RectF cell = waitFor(() -> dv.getWidth() > 0 ? dv.getCellRect(0) : null);
        Bitmap frame = dv.getBitmap();
        assertEquals(photo.getPixel(100, 400), frame.getPixel(frame.getWidth() / 8, frame.getHeight() * 5 / 6));
        Bitmap view = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(view));
        // The alpha byte (the top 8 bits) is zero a quarter of a cell's width right of the cell's
        // centre, so the cell is cut through the frame and shows clear.
        assertEquals(0, view.getPixel((int) (cell.centerX() + 0.25f * cell.width()), (int) cell.centerY()) >>> 24);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.licenseView).getVisibility());

        // A taller photo, 480 wide, opens EditScreen instead.
        Intent portrait = pick("Tall falls");
        assertEquals(EditScreen.class.getName(), portrait.getComponent().getClassName());
        assertEquals(480, BitmapFactory.decodeFile(portrait.getStringExtra("url")).getWidth());

        // From the paste screen's search button, a pick opens the paste screen.
        Activity frames = Robolectric.buildActivity(FrameSelectionScreen.class, new Intent().putExtra("paste_photo", true)).setup().get();
        frames.findViewById(R.id.btnFlickerSearch).performClick();
        // The intent FrameSelectionScreen's search button started, carrying paste_photo, becomes
        // the launch intent for the next search.
        from = shadowOf(frames).getNextStartedActivity();
        search("waterfall");
        Intent paste = pick("Waterfall in the green valley");
        assertEquals(StickerActivity.class.getName(), paste.getComponent().getClassName());
        // From the paste flow, the pick opens StickerActivity with paste_photo and isLandscape set
        // and the same licence as before.
        assertTrue(paste.getBooleanExtra("paste_photo", false) && paste.getBooleanExtra("isLandscape", false));
        assertEquals(landscape.getStringExtra("license"), paste.getStringExtra("license"));
        assertEquals(800, BitmapFactory.decodeFile(paste.getStringExtra("url")).getWidth());
    }

    @Test
    public void emptyQueryIsRefused() throws Exception {
        // A query of only spaces is refused with a toast. The wait in search ends on that toast.
        search("  ");
        assertEquals(activity.getString(R.string.h6_msg_enter_search), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServiceShowsCheckInternet() throws Exception {
        String base = System.getProperty("photosearch.base");
        // Port 9 on the loopback address is used as an address the search cannot reach. The old
        // value is put back in finally, so later tests use the configured service again.
        System.setProperty("photosearch.base", "http://127.0.0.1:9/");
        try {
            search("waterfall");
            assertEquals(activity.getString(R.string.msg_check_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            if (base == null) System.clearProperty("photosearch.base");
            else System.setProperty("photosearch.base", base);
        }
    }
}
