/*
 * Robolectric tests drive the frame selection screen: each starts it with an intent, reads the
 * pager and its two preview images, and taps the pager with a synthetic down/up pair to see which
 * editor intent or result follows. Previews load asynchronously, so they are checked by polling,
 * through EditorTestBase.waitFor, until the centre pixel from shown matches a known frame colour
 * or the centre of a bundled drawable from bundled. The ImageLoader singleton is shared between
 * tests, so the offline test restores network downloads in a finally block.
 */
package com.km.waterfallcollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.km.waterfallcollage.frame.FrameFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrameSelectionScreenTest {
    /**
     * Expected centre colour of the previous-page preview while page 0 shows, because the pager
     * wraps from the first page back to index 13.
     */
    static final int STUB_FRAME_13 = 0xFFC0CA33; // colour of the frame server stand-in's waterfall13.jpg

    /**
     * setup() takes the activity through create, start and resume with the given extras, so the
     * pager and previews exist before a test looks them up.
     */
    FrameSelectionScreen start(Intent intent) {
        return Robolectric.buildActivity(FrameSelectionScreen.class, intent).setup().get();
    }

    /**
     * A down and an up at the same point, 50 ms apart and with no move between them, read as a tap
     * on the current page rather than a swipe.
     */
    static void tap(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * Returns 0 while the view holds no bitmap, so a polling wait keeps retrying instead of
     * failing on a cast; only the centre pixel is read, so any scaling of the preview does not
     * matter.
     */
    static int shown(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Decodes the bundled resource and samples its centre the same way, giving the colour a
     * preview must show for that frame.
     */
    static int bundled(Context c, int resId) {
        Bitmap b = BitmapFactory.decodeResource(c.getResources(), resId);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void pagerWrapsAndOpensTheRightEditor() throws Exception {
        FrameSelectionScreen a = start(new Intent().putExtra("isCollage", true));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        ImageView prev = (ImageView) a.findViewById(R.id.imgView_prevImage);
        ImageView next = (ImageView) a.findViewById(R.id.imgView_nextImage);
        // Fourteen pages, indexes 0 to 13.
        assertEquals(14, pager.getAdapter().getCount());
        // On page 0 the previous preview shows the last frame and the next preview shows
        // waterfall1.
        EditorTestBase.waitFor(() -> EditorTestBase.near(STUB_FRAME_13, shown(prev)));
        EditorTestBase.waitFor(() -> EditorTestBase.near(bundled(a, R.drawable.waterfall1), shown(next)));

        // Tapping page 0 opens EditLandscapeScreen with frameindex 0, and the isCollage extra is
        // carried into the editor intent.
        tap(pager);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditLandscapeScreen.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("frameindex", -1));
        assertTrue(edit.getBooleanExtra("isCollage", false));

        // The handlers are called directly with a null view; from page 0, previous wraps to page
        // 13.
        a.onPrevious(null);
        assertEquals(13, pager.getCurrentItem());
        // Previews are reloaded explicitly here; from page 13 the next preview wraps to
        // waterfall0.
        a.refreshPreviewImages();
        EditorTestBase.waitFor(() -> EditorTestBase.near(bundled(a, R.drawable.waterfall0), shown(next)));
        // From the last page, next wraps back to page 0.
        a.onNext(null);
        assertEquals(0, pager.getCurrentItem());

        // Page 11 opens EditScreen instead of EditLandscapeScreen, so the editor class depends on
        // the frame index.
        pager.setCurrentItem(11);
        tap(pager);
        edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditScreen.class.getName(), edit.getComponent().getClassName());
        assertEquals(11, edit.getIntExtra("frameindex", -1));
    }

    @Test
    public void uncachedRemoteFrameOffline() {
        // While downloads are denied, ImageLoader cannot fetch over the network and only its disk
        // cache can supply a frame; the finally block turns this off again for later tests.
        ImageLoader.getInstance().denyNetworkDownloads(true);
        try {
            FrameSelectionScreen a = start(new Intent().putExtra("isCollage", true));
            ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
            pager.setCurrentItem(7);
            // Dropping page 7's URI from the disk cache leaves that frame with no local copy.
            ImageLoader.getInstance().getDiskCache().remove(FrameFactory.frameUris[7]);
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the device appear offline to the screen's connectivity
            // check.
            shadowOf(cm).setActiveNetworkInfo(null);
            tap(pager);
            // The tap only shows the check-internet toast; no editor is started.
            assertEquals(a.getString(R.string.msg_check_internet), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            ImageLoader.getInstance().denyNetworkDownloads(false);
        }
    }

    @Test
    public void fbCoverReturnsFrameIndex() {
        // With isFbCover set and isCollage false, a tap returns the chosen index to the caller
        // instead of opening an editor.
        FrameSelectionScreen a = start(new Intent().putExtra("isCollage", false).putExtra("isFbCover", true));
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Moves to page 1, so the result must carry frameindex 1 with RESULT_OK, and the screen
        // finishes.
        a.onNext(null);
        tap(pager);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("frameindex", -1));
        assertTrue(a.isFinishing());
    }
}
