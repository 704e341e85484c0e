/*
 * Shared frame-editor tests, run once for each subclass's editor class and frame index. open
 * prepares external storage and a media provider that accepts inserts, starts the editor, and
 * waits until the cells have been laid out. The tests drive the editor through taps, button clicks
 * and fake activity results for the gallery, sticker and text screens. They check the outcome by
 * rendering the DrawView into a bitmap and testing pixels at cell positions. waitFor and idle pump
 * the main looper because decoding and loading happen on other threads.
 */
package com.km.waterfallcollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.listener.ColorListener;
import com.km.waterfallcollage.textoverimageview.DrawView;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.AppPreferences;
import com.km.waterfallcollage.util.StickerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The frame-editor jobs, run against EditLandscapeScreen and EditScreen (see the subclasses),
 * each started with the extras FrameSelectionScreen sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {
    /**
     * Colours of the generated photo, sticker and text images, kept distinct so a rendered pixel
     * shows which item is on top.
     */
    static final int PHOTO = 0xFFFF00FF, STICKER = 0xFFFFFF00, TEXT = 0xFF00FFFF;

    /**
     * Both are set by open, which every test calls first.
     */
    Activity activity;
    DrawView dv;

    /**
     * The editor class and frame index are given by each subclass, so the same tests run against
     * both editors.
     */
    abstract Class<? extends Activity> editor();

    abstract int frameIndex();

    /**
     * Must run before anything else in a test, because the fields are null until then.
     */
    void open() throws Exception {
        // As on a device, the public DCIM and Pictures folders lie in external storage.
        com.km.waterfallcollage.designerframe.DesignerFrameTest.sdcard();
        // Stands for the device's media provider, which takes the saved file's path (Robolectric's refuses _data).
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            // Each insert succeeds and returns the table URI with id 1 appended; Robolectric
            // records the statement, which the save test reads back.
            public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "1"); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Opens the chosen frame in collage mode, as the frame chooser does.
        Intent intent = new Intent().putExtra("frameindex", frameIndex()).putExtra("isCollage", true);
        activity = Robolectric.buildActivity(editor(), intent).setup().get();
        dv = (DrawView) activity.findViewById(R.id.drawView);
        // The frame and its cells load asynchronously; cell 1 existing and a laid-out width mean
        // the view is ready to be tapped.
        waitFor(() -> dv.getCellRect(1) != null && dv.getWidth() > 0);
    }

    // 1. "+" opens the gallery (1); 2. the gallery's "path" result fills that cell.
    void placePhoto() throws Exception {
        pickPhoto();
        // The photo joins the view only after the picked file is decoded; the shape-selection
        // button hides once the cell is filled.
        waitFor(() -> hasPhoto() && !activity.findViewById(R.id.txtView_shapeSelection).isShown());
    }

    /**
     * Tapping the centre of cell 0 must start the gallery for a result. The result is answered
     * with a 300x200 PNG path, which then fills that cell.
     */
    void pickPhoto() throws Exception {
        RectF c = dv.getCellRect(0);
        tap(c.centerX(), c.centerY());
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalleryTabActivity.class.getName(), gallery.getComponent().getClassName());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putExtra("path", image(PHOTO, 300, 200, "DCIM/Holiday/photo.png")));
    }

    @Test
    public void frameShapesAndPhotoInCell() throws Exception {
        open();
        RectF c = dv.getCellRect(0);
        // h is half the cell width, so 0.8h and 0.85h below are offsets measured from the cell
        // centre.
        float h = c.width() / 2;
        Bitmap v = render();
        assertEquals(Color.WHITE, v.getPixel((int) c.centerX(), (int) c.centerY()));  // the "+"
        // 0.8h to the right of the centre lies inside the default round window, which is fully
        // transparent.
        assertEquals(0, Color.alpha(v.getPixel((int) (c.centerX() + 0.8f * h), (int) c.centerY()))); // window
        // At 0.85h on both axes the point is about 1.2h from the centre (0.85 times the square
        // root of 2), outside the circle, so the frame covers it.
        assertEquals(255, Color.alpha(v.getPixel((int) (c.centerX() + 0.85f * h), (int) (c.centerY() + 0.85f * h)))); // circle: frame in the corner

        // Called through reflection because the field is typed as Activity; both editors must
        // declare this public handler.
        activity.getClass().getMethod("onRectangleClick", View.class).invoke(activity, (View) null);
        // Once the window is rectangular, the same corner point falls inside it and turns
        // transparent.
        waitFor(() -> Color.alpha(render().getPixel((int) (c.centerX() + 0.85f * h), (int) (c.centerY() + 0.85f * h))) == 0);

        placePhoto();
        v = render();
        // The photo now fills both the centre and the corner of the square window.
        assertNear(PHOTO, v.getPixel((int) c.centerX(), (int) c.centerY()));
        assertNear(PHOTO, v.getPixel((int) (c.centerX() + 0.85f * h), (int) (c.centerY() + 0.85f * h)));
        // Four pixels left of the cell lie on the frame itself, which stays opaque.
        assertEquals(255, Color.alpha(v.getPixel((int) (c.left - 4), (int) c.centerY()))); // frame outside

        // A tap on the photo offers Options1; item 0 removes it and brings the "+" back.
        tap(c.centerX(), c.centerY());
        // Item 0 of the options dialog is expected to remove the photo.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertTrue(!hasPhoto());
        assertEquals(Color.WHITE, render().getPixel((int) c.centerX(), (int) c.centerY()));
    }

    /** The photo is decoded in the background, but joins the view on the UI thread, which draws it. */
    @Test
    public void aPickedPhotoJoinsTheViewOnTheUiThread() throws Exception {
        open();
        // Tasks are collected instead of run, so the test controls when the background work
        // happens.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        pickPhoto();
        com.km.waterfallcollage.designerframe.DesignerFrameTest.runOnWorker(tasks);
        // The decoded photo is handed back by posting to the main looper, so it must not be in the
        // view until the looper runs.
        assertFalse(hasPhoto());
        idle();
        assertTrue(hasPhoto());
    }

    @Test
    public void stickersTextAndDrawing() throws Exception {
        open();
        // A point near the centre, just below a third of the height, where new stickers and text
        // are expected to land.
        int x = dv.getWidth() / 2, y = dv.getHeight() / 3 + 2;
        activity.findViewById(R.id.tv_addStickers).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StickerCategoryActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<String> list = new ArrayList<>();
        list.add("file://" + image(STICKER, 60, 60, "stickers/editor.png"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("StickerpathList", list));
        // Waiting until the sticker's colour shows at the point proves it was loaded and placed
        // there.
        waitFor(() -> render().getPixel(x, y) == STICKER);

        activity.findViewById(R.id.tv_addtext).performClick();
        Intent text = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextArtLibActivity.class.getName(), text.getComponent().getClassName());
        shadowOf(activity).receiveResult(text, Activity.RESULT_OK,
                new Intent().putExtra("textimgurl", image(TEXT, 80, 40, "text/t.png")));
        idle();
        // The text image lands on the same point and is drawn over the sticker.
        assertEquals(TEXT, render().getPixel(x, y));
        int stickers = 0;
        for (Object o : dv.getImages()) if (o instanceof StickerItem) stickers++;
        // The text image is added as a StickerItem too, so the sticker and the text make two.
        assertEquals(2, stickers);

        // Draw mode; the brush picker reports size and colour to its host.
        activity.findViewById(R.id.tv_drawonimage).performClick();
        ((BrushListener) activity).onBrushSizeChanged(24);
        ((ColorListener) activity).onColorChanged(Color.BLUE);
        // A horizontal stroke at 85% of the height, from 20% to 60% of the width, away from the
        // sticker and text.
        float sy = dv.getHeight() * 0.85f, x0 = dv.getWidth() * 0.2f, x2 = dv.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        // Down, two moves and up make one finished stroke.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, sy, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x2) / 2, sy, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, sy, 0));
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, sy, 0));
        Bitmap v = render();
        // The 24-pixel brush reaches 12 pixels on either side of the line, so 10 pixels below is
        // inside the stroke and 16 pixels below is outside it.
        assertEquals(Color.BLUE, v.getPixel((int) ((x0 + x2) / 2), (int) sy + 10));
        assertTrue(v.getPixel((int) ((x0 + x2) / 2), (int) sy + 16) != Color.BLUE);
        // The brush size chosen in draw mode is stored in preferences.
        assertEquals(24, AppPreferences.getBrushSize(activity));
    }

    @Test
    public void saveCapturesCollage() throws Exception {
        open();
        // Saving before any photo is placed only shows a toast.
        activity.findViewById(R.id.tv_save).performClick();
        assertEquals(activity.getString(R.string.toast_msg_save_clicked), ShadowToast.getTextOfLatestToast());

        placePhoto(); // writes DCIM/Holiday/photo.png; there is no DCIM/Camera
        // frameRect is copied so that later changes to the view cannot move f.
        RectF c = dv.getCellRect(0), f = new RectF(dv.frameRect), empty = dv.getCellRect(1);
        Bitmap frame = dv.getBitmap();
        // View coordinates are mapped into the frame bitmap with one scale for both axes. With a
        // 1000-pixel-wide bitmap and a 500-pixel-wide frame rect, a point 100 pixels right of
        // f.left reads bitmap column 200.
        int frameColor = frame.getPixel((int) ((c.left - 6 - f.left) * frame.getWidth() / f.width()),
                (int) ((c.centerY() - f.top) * frame.getWidth() / f.width()));
        activity.findViewById(R.id.tv_save).performClick();
        // Several activities may have been started; they are drained until the share screen turns
        // up.
        Intent share = waitFor(() -> {
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (ShareActivity.class.getName().equals(i.getComponent().getClassName())) return i;
            return null;
        });
        File saved = new File(share.getStringExtra("imageUrl"));
        assertTrue(saved.getName().matches("waterfalls\\d+\\.jpg"));
        // With no DCIM/Camera folder, the save is expected in the folder of the picked photo.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Holiday"),
                saved.getParentFile());
        assertEquals(activity.getString(R.string.save_msg), ShadowToast.getTextOfLatestToast());
        ContentResolver cr = activity.getContentResolver();
        ShadowContentResolver.InsertStatement insert = shadowOf(cr).getInsertStatements().get(0);
        // The media provider must receive the saved file's path in the DATA column.
        assertEquals(saved.getPath(), insert.getContentValues().getAsString(MediaStore.Images.Media.DATA));

        // Trimmed to the frame: the photo inside the cell, the frame outside, no "+" in the empty cell.
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The JPEG is trimmed to the frame, so its width matches the frame rect within 2 pixels.
        assertEquals(Math.round(f.width()), jpeg.getWidth(), 2);
        // The JPEG starts at the frame's top-left corner, so subtracting f.left and f.top converts
        // view coordinates to JPEG coordinates with no scaling.
        assertNear(PHOTO, jpeg.getPixel((int) (c.centerX() - f.left), (int) (c.centerY() - f.top)));
        assertNear(frameColor, jpeg.getPixel((int) (c.left - 6 - f.left), (int) (c.centerY() - f.top)));
        // The photo covers its whole window after the Shape button hides: no dark hole in the cell.
        for (int x = (int) c.left + 1; x < c.right - 1; x++)
            for (int y = (int) c.top + 1; y < c.bottom - 1; y++) {
                // The cell is checked one pixel inside its border, so edge blending does not count
                // as a hole.
                int p = jpeg.getPixel((int) (x - f.left), (int) (y - f.top));
                assertTrue(x + "," + y + ": " + Integer.toHexString(p), !dark(p));
            }
        int hole = jpeg.getPixel((int) (empty.centerX() - f.left), (int) (empty.centerY() - f.top));
        // The empty cell's centre must be dark: the "+" is drawn on screen only, not in the saved
        // image.
        assertTrue(dark(hole));
    }

    /** An empty window: the saved JPEG shows black through it. */
    static boolean dark(int pixel) {
        // Each channel must be below 60, which tolerates JPEG noise around black.
        return Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    boolean hasPhoto() {
        // A placed photo is an ImageOverlay, so the presence of any overlay means a photo is
        // present.
        for (Object o : dv.getImages()) if (o instanceof ImageOverlay) return true;
        return false;
    }

    Bitmap render() {
        // Renders the view off-screen at its own size, so pixel coordinates match touch
        // coordinates.
        Bitmap b = Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888);
        dv.draw(new Canvas(b));
        return b;
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same spot, which reads as a tap,
        // and idling then runs the handlers it posted.
        dv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Written as PNG, which is lossless, so the file keeps exactly the given colour.
     */
    static String image(int color, int w, int h, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " != " + Integer.toHexString(expected), near(expected, actual));
    }

    /**
     * Alpha is ignored, and each colour channel may differ by up to 39 to allow for JPEG and
     * filtering.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the probe gives a value other than null or false (tasks and the
     * image loader run on their own threads).
     */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        // Allows 1500 rounds with 20 ms sleeps, about 30 seconds, which is longer than the gallery
        // helper allows.
        for (int i = 0; i < 1500; i++) {
            idle();
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
