/*
 * Robolectric tests that drive the frame-selection screen and both designer-frame editors through
 * real clicks, touches and activity results, then check what they draw, start and save. The
 * @Before hook sends all AsyncTask work into the shared tasks list, so nothing in the background
 * runs until a test calls settle() or runOnWorker(). This lets each test choose when decoding and
 * saving happen relative to the main looper. The static helpers build touch events, draw a view
 * into a bitmap, write solid-colour JPEG photos into DCIM/Camera and compare colours within a
 * tolerance. open() and pick() settle before returning, so assertions see finished work.
 */
package com.km.waterfallcollage.designerframe;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.share.ShareActivity;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.textoverimageview.DrawViewForDesignerFrame;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignerFrameTest {
    /**
     * Runnables handed to the AsyncTask executor, in submission order; drained only by settle()
     * and runOnWorker(), and new for each test because JUnit makes a new instance per test.
     */
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void queueTasks() {
        // Background work waits until the screen is laid out, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Must run before any activity opens, so that photos written by photo() and files saved by
        // the editors share one storage root.
        sdcard();
    }

    /**
     * DCIM and Pictures in the test's external storage, as on a device (Robolectric splits them),
     * with FileProvider's roots read afresh (it keeps the first ones it reads for the whole run).
     * MediaStore inserts are recorded instead of going to Robolectric's fake provider, which
     * refuses the DATA column the saves set.
     */
    public static void sdcard() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        try {
            // Fails the test at once if the field cannot be reached, rather than letting
            // FileProvider keep roots from an earlier test.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // With no provider registered for the authority, inserts are only recorded, and the save
        // test reads them back through getInsertStatements().
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    @Test
    public void selectionShowsSixComposedPreviewsWrapsAndOpensTheMatchingEditor() {
        // setup() runs the activity through create, start and resume; the idle() below lets posted
        // work run so the pager has its children.
        Activity a = Robolectric.buildActivity(FrameSelectionForDesignerFrame.class).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        idle();
        assertEquals(6, pager.getAdapter().getCount());
        Bitmap preview = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        RectF[] cells = {rect(DesignerFrameData.getFrameBoundsA(R.drawable.waterfall0)), rect(DesignerFrameData.getFrameBoundsB(R.drawable.waterfall0))};
        int[] models = {R.drawable.model1, R.drawable.model2};
        // Maps 800-wide frame coordinates onto the preview: a 400-pixel preview gives s = 0.5, so
        // a cell centred at (200, 240) is sampled at (100, 120).
        float s = preview.getWidth() / 800f;
        for (int i = 0; i < 2; i++) {
            Bitmap model = BitmapFactory.decodeResource(a.getResources(), models[i]);
            // Each model photo must show at the centre of its own cell in the composed preview.
            assertNear(model.getPixel(150, 150), preview.getPixel((int) (cells[i].centerX() * s), (int) (cells[i].centerY() * s)));
        }
        Bitmap bg = BitmapFactory.decodeResource(a.getResources(), R.drawable.waterfall0);
        // The background's pixel near its bottom-left corner must appear at the preview's
        // bottom-left, so the 800x480 background fills the preview to its edge.
        assertNear(bg.getPixel(4, 476), preview.getPixel(1, preview.getHeight() - 2));

        // Going back from page 0 wraps to page 5, the last of six, and going forward from 5 wraps
        // to 0.
        a.findViewById(R.id.imgView_prevImage).performClick();
        idle();
        assertEquals(5, pager.getCurrentItem());
        a.findViewById(R.id.imgView_nextImage).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());

        // The assertions below expect pages under 3 to open the landscape editor and page 3 the
        // portrait one.
        for (int page : new int[] {2, 3}) {
            pager.setCurrentItem(page, false);
            idle();
            // A down and an up at the same point, with no move between them, make a tap on the
            // current page.
            pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
            pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
            Intent editor = shadowOf(a).getNextStartedActivity();
            assertEquals((page < 3 ? ActivityDesignerFrameLandscape.class : ActivityDesignerFramePortrait.class).getName(),
                    editor.getComponent().getClassName());
            assertEquals(page, editor.getIntExtra("frameindex", -1));
            assertEquals(2, editor.getIntExtra("fnumberofPhotoSelection", -1));
        }
    }

    /** Job 2 on the portrait editor; the "+" coming back rests on the mapped-rect test (S14). */
    @Test
    public void portraitEditorPlacesMovesScalesRotatesAndRemovesAPhoto() {
        Activity a = open(ActivityDesignerFramePortrait.class, 3);
        DrawViewForDesignerFrame v = a.findViewById(R.id.drawViewForDesigner);
        Bitmap shot = shot(v);
        RectF cellA = v.mapRect(rect(DesignerFrameData.getFrameBoundsA(R.drawable.fairy_falls3)));
        // One "+" button per opening; index 0 is expected to lie in opening A.
        assertEquals(2, v.textItems.size());
        assertTrue(cellA.contains(v.textItems.get(0).bounds.centerX(), v.textItems.get(0).bounds.centerY()));
        Bitmap plus = BitmapFactory.decodeResource(a.getResources(), R.drawable.btn_addphoto);
        // A pixel of btn_addphoto must match what is drawn at the button's centre, so the "+" is
        // really painted there.
        assertNear(plus.getPixel(48, 48), shot.getPixel((int) v.textItems.get(0).bounds.centerX(), (int) v.textItems.get(0).bounds.centerY()));

        // Placing a photo in cell 0 must hide that cell's "+".
        pick(a, v, 0, photo("red.jpg", Color.RED));
        ImageOverlay photo = (ImageOverlay) v.getImages().get(0);
        assertTrue(v.textItems.get(0).hidden);
        shot = shot(v);
        assertNear(Color.RED, shot.getPixel((int) cellA.centerX(), (int) cellA.centerY()));
        // The photo covers the opening, but nothing of it shows outside the frame.
        assertFalse(near(Color.RED, shot.getPixel((int) cellA.centerX(), (int) cellA.top - 3)));

        // State before the gestures, so the drag and the pinch can each be measured against it.
        float x = photo.getX(), y = photo.getY(), w = photo.getWidth(), r = photo.getRotation();
        // A one-finger drag of (20, 10) in two steps; the photo must follow within 2 pixels.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 10, y + 5));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 20, y + 10));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 20, y + 10));
        assertEquals(x + 20, photo.getX(), 2);
        assertEquals(y + 10, photo.getY(), 2);
        x = photo.getX();
        y = photo.getY();
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 20, y));
        // The pointer index 1, shifted into the action's index bits, marks the second finger going
        // down.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y));
        // Fingers start 40 apart on a horizontal line and end at (-30,-30) and (+30,+30) around
        // the photo, about 84.9 apart on a 45-degree line. That is a scale of about 2.1, above the
        // 1.5 asserted, and a turn of 45 degrees.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 25, y - 25, x + 25, y + 25));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 30, y - 30, x + 30, y + 30));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 30, y - 30, x + 30, y + 30));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 30, y - 30));
        assertTrue(photo.getWidth() > w * 1.5f);
        assertNotEquals(r, photo.getRotation(), 0.1f);

        // Moved back into its cell, then tapped: Remove brings the cell's "+" back.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, photo.getX(), photo.getY()));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cellA.centerX(), cellA.centerY()));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cellA.centerX(), cellA.centerY()));
        // A tap with no movement inside the cell opens the photo's option dialog once the looper
        // idles.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cellA.centerX(), cellA.centerY()));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cellA.centerX(), cellA.centerY()));
        idle();
        // Item 0 is expected to be Remove.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(v.getImages().isEmpty());
        assertFalse(v.textItems.get(0).hidden);
    }

    @Test
    public void landscapeSaveWritesTheTwoPhotosInsideTheirFramesWithoutButtons() throws Exception {
        // Frame 0 is a landscape frame, as the selection test shows.
        Activity a = open(ActivityDesignerFrameLandscape.class, 0);
        DrawViewForDesignerFrame v = a.findViewById(R.id.drawViewForDesigner);
        // The background fills just the rect the frames are mapped into (waterfall0 is 800x480).
        RectF all = v.mapRect(new RectF(0, 0, 800, 480));
        Bitmap s = shot(v);
        int x = v.getWidth() / 2;
        // Two pixels outside the mapped rect must be transparent and two pixels inside must be
        // opaque, at both top and bottom.
        assertEquals(0, Color.alpha(s.getPixel(x, (int) all.top - 2)));
        assertEquals(255, Color.alpha(s.getPixel(x, (int) all.top + 2)));
        assertEquals(255, Color.alpha(s.getPixel(x, (int) all.bottom - 2)));
        assertEquals(0, Color.alpha(s.getPixel(x, (int) all.bottom + 2)));
        // Saving with both openings still empty only shows this toast; the single file asserted
        // later shows that this press wrote none.
        a.findViewById(R.id.imgViewSave).performClick();
        assertEquals(a.getString(R.string.toast_msg_save_clicked), ShadowToast.getTextOfLatestToast());

        int[] colors = {Color.RED, Color.BLUE};
        pick(a, v, 0, photo("red.jpg", colors[0]));
        pick(a, v, 1, photo("blue.jpg", colors[1]));
        a.findViewById(R.id.imgViewSave).performClick();
        // Runs the save's background work and then delivers what it posts to the UI thread.
        settle();

        // The pattern keeps out red.jpg and blue.jpg, which photo() writes into the same folder.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles((d, n) -> n.matches("Taj\\d+\\.jpg"));
        assertEquals(1, saved.length);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), share.getStringExtra("imageUrl"));
        // The first recorded insert must carry the saved file's path in its DATA column.
        ShadowContentResolver.InsertStatement insert = shadowOf(a.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(saved[0].getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertEquals(a.getString(R.string.save_msg), ShadowToast.getTextOfLatestToast());

        // Trimmed to the background.
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        // The JPEG's size equals clipRect, so the output is cut to the background rather than the
        // whole view.
        assertEquals(v.clipRect.width(), jpeg.getWidth());
        assertEquals(v.clipRect.height(), jpeg.getHeight());
        float[][][] bounds = {DesignerFrameData.getFrameBoundsA(R.drawable.waterfall0), DesignerFrameData.getFrameBoundsB(R.drawable.waterfall0)};
        for (int i = 0; i < 2; i++) {
            RectF cell = v.mapRect(rect(bounds[i]));
            // The JPEG starts at clipRect's corner, so view coordinates are shifted by that corner
            // before sampling.
            cell.offset(-v.clipRect.left, -v.clipRect.top);
            assertNear(colors[i], jpeg.getPixel((int) cell.centerX(), (int) cell.centerY()));
            // A point a fifth of the way in from the cell's top-left corner must also be the
            // photo's colour, so the photo fills more than the centre.
            assertNear(colors[i], jpeg.getPixel((int) (cell.left + cell.width() / 5), (int) (cell.top + cell.height() / 5)));
        }
    }

    /** The photo is decoded in the background, but joins the view on the UI thread, which draws it. */
    @Test
    public void aPickedPhotoJoinsTheViewOnTheUiThread() throws Exception {
        Class<?>[] editors = {ActivityDesignerFrameLandscape.class, ActivityDesignerFramePortrait.class};
        for (int i = 0; i < 2; i++) {
            // 3 * i opens frame 0 for the landscape editor and frame 3 for the portrait one.
            Activity a = open((Class<? extends Activity>) editors[i], 3 * i);
            DrawViewForDesignerFrame v = a.findViewById(R.id.drawViewForDesigner);
            shot(v); // the first draw places the "+" buttons
            startPick(a, v, 0, photo("red.jpg", Color.RED));
            // The decode finishes off the main thread, but what it posts waits in the looper, so
            // the view must still be unchanged until idle().
            runOnWorker(tasks);
            assertTrue(v.getImages().isEmpty());
            assertFalse(v.textItems.get(0).hidden);
            idle();
            assertEquals(1, v.getImages().size());
            assertTrue(v.textItems.get(0).hidden);
        }
    }

    private Activity open(Class<? extends Activity> editor, int frame) {
        Intent intent = new Intent().putExtra("frameindex", frame).putExtra("fnumberofPhotoSelection", 2);
        Activity a = Robolectric.buildActivity(editor, intent).setup().get();
        // Drains background work started during setup, so callers see a fully loaded editor.
        settle();
        return a;
    }

    private void pick(Activity a, DrawViewForDesignerFrame v, int cell, String path) {
        startPick(a, v, cell, path);
        settle();
    }

    private void startPick(Activity a, DrawViewForDesignerFrame v, int cell, String path) {
        RectF plus = v.textItems.get(cell).bounds;
        // Touching the "+" must start the gallery for a result, with request code 1.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, plus.centerX(), plus.centerY()));
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // Takes the same gallery intent off the plain started-activity queue, so a later
        // getNextStartedActivity(), such as the share check, sees the next activity and not this
        // one.
        shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryTabActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(1, gallery.requestCode);
        // Hands back the photo path as the "path" extra, the way the gallery returns a pick.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("path", path));
    }

    private void settle() {
        // This loops because idling can start more background work; it ends only when an idle
        // leaves the queue empty. Tasks run on the test thread here, unlike runOnWorker().
        do {
            while (!tasks.isEmpty()) tasks.remove(0).run();
            idle();
        } while (!tasks.isEmpty());
    }

    /** Runs the queued background work on a worker thread, as a device does; what it posts waits for idle(). */
    public static void runOnWorker(List<Runnable> tasks) throws InterruptedException {
        while (!tasks.isEmpty()) {
            // Each task is joined before the next starts, so they run one at a time in queue
            // order.
            Thread worker = new Thread(tasks.remove(0));
            worker.start();
            worker.join();
        }
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Draws the view as the screen does. */
    public static Bitmap shot(android.view.View v) {
        // createBitmap throws on a width or height of zero, so the view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static RectF rect(float[][] b) {
        // Only the first row is used, read as centre x, centre y, width and height: {400, 240,
        // 200, 100} gives the rect (300, 190, 500, 290).
        return new RectF(b[0][0] - b[0][2] / 2, b[0][1] - b[0][3] / 2, b[0][0] + b[0][2] / 2, b[0][1] + b[0][3] / 2);
    }

    public static String photo(String name, int color) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        // A 120x120 solid-colour image at JPEG quality 95, so sampled pixels stay close to the
        // colour despite compression.
        Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file.getPath();
    }

    public static void assertNear(int expected, int actual) {
        assertTrue(String.format("expected #%08X, was #%08X", expected, actual), near(expected, actual));
    }

    static boolean near(int expected, int actual) {
        // The summed RGB difference must be under 40 and the actual pixel opaque. For example,
        // expected #FFFF0000 against #FFF00808 gives 15 + 8 + 8 = 31 and passes, but a transparent
        // pixel always fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 40 && Color.alpha(actual) == 255;
    }

    /** One event with one pointer per (x, y) pair. */
    public static MotionEvent touch(int action, float... xy) {
        // A trailing odd value is dropped by the integer division; pointer ids run from 0 to n -
        // 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 0.1f;
        }
        long t = android.os.SystemClock.uptimeMillis();
        // The down time and event time are equal, meta and button state are 0, precision is 1, and
        // the source is the touchscreen.
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
