/*
 * Robolectric tests that drive FacebookCoverActivity, opened with isFbCover set, through its cover
 * view: the default and picked background frame, photos, text and stickers added from launched
 * screens whose results the test feeds back, freehand drawing, removal, saving and the back
 * button. Before the activity is built, AsyncTask work is redirected into the tasks list, so
 * background loads run only when a test calls settle or runOnWorker. settle alternates between
 * running the queued tasks and idling the main looper until nothing new is queued. Screenshots,
 * touch events, photo files and assertNear come from the shared DesignerFrameTest helpers.
 */
package com.km.waterfallcollage.fbcover;

import static com.km.waterfallcollage.designerframe.DesignerFrameTest.assertNear;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.idle;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.photo;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.runOnWorker;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.sdcard;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.shot;
import static com.km.waterfallcollage.designerframe.DesignerFrameTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.FrameSelectionScreen;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.constants.AppConstants;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.AppPreferences;
import com.km.waterfallcollage.util.CanvasItem;
import com.km.waterfallcollage.util.StickerItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookCoverActivityTest {
    /**
     * Runnables the paused AsyncTask executor hands over instead of running them; open fills this
     * through overrideExecutor and settle or runOnWorker drain it, so each test decides when
     * background work happens.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private FacebookCoverActivity a;
    private ViewFacebookCover cover;

    @Before
    public void open() {
        // This is set before buildActivity so that tasks the activity starts during setup are also
        // captured rather than run on the default executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        sdcard();
        a = Robolectric.buildActivity(FacebookCoverActivity.class, new Intent().putExtra("isFbCover", true)).setup().get();
        idle();
        cover = a.findViewById(R.id.sticker);
    }

    @Test
    public void opensA851By315CoverOnWaterfall0AndTogglesTheBarAndHint() {
        // 851 / 315 is about 2.70; the 0.02 tolerance absorbs whole-pixel layout rounding, so a
        // cover 1080 wide and 400 high (2.70) passes.
        assertEquals(851f / 315f, cover.getWidth() / (float) cover.getHeight(), 0.02f);
        // The cover starts on bundled frame waterfall0, checked by the right-edge sample in
        // assertBackground.
        assertBackground(BitmapFactory.decodeResource(a.getResources(), R.drawable.waterfall0), shot(cover));
        View bar = a.findViewById(R.id.layoutBottomBar);
        assertFalse(bar.isShown());
        // The tools button toggles the bottom bar: the first click shows it and the second hides
        // it. The hint panel is visible from the start until its close button is pressed.
        a.findViewById(R.id.imageViewShowToolSDialog).performClick();
        assertTrue(bar.isShown());
        a.findViewById(R.id.imageViewShowToolSDialog).performClick();
        assertFalse(bar.isShown());
        assertTrue(a.findViewById(R.id.relativeLayoutActivityStickerInfo).isShown());
        a.findViewById(R.id.ui_fb_hint_close).performClick();
        assertFalse(a.findViewById(R.id.relativeLayoutActivityStickerInfo).isShown());
    }

    @Test
    public void textureTurnsTheChosenBundledOrRemoteFrameIntoTheBackground() {
        // Frame 1 is bundled; frame 5 comes from the frame stand-in.
        Bitmap[] frames = {BitmapFactory.decodeResource(a.getResources(), R.drawable.waterfall1),
                BitmapFactory.decodeFile("stubs/frameserver/frames/waterfall5.jpg")};
        // Round 0 answers the frame picker with frameindex 1 (a bundled drawable) and round 1 with
        // frameindex 5 (read from the frames folder), and each round checks that the picker was
        // asked for the cover layout and started with request code 200.
        for (int i = 0; i < 2; i++) {
            ShadowActivity.IntentForResult pick = click(R.id.imageViewTexture, FrameSelectionScreen.class, 200);
            assertTrue(pick.intent.getBooleanExtra("isFbCover", false));
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("frameindex", i == 0 ? 1 : 5));
            // The chosen frame reaches the cover only after the queued tasks have run and the
            // looper has idled.
            settle();
            assertBackground(frames[i], shot(cover));
        }
    }

    @Test
    public void photosArePlacedOnTheCoverUpToFifteen() {
        String p = photo("p.jpg", Color.RED);
        // The same path picked twice gives two separate items, so duplicates are not merged.
        pickPhotos(p, p);
        assertEquals(2, cover.getImages().size());
        for (Object o : cover.getImages()) {
            CanvasItem item = (CanvasItem) o;
            assertTrue(item instanceof ImageOverlay);
            // Each photo's centre must lie strictly inside the cover, not on its edge.
            assertTrue(item.getX() > 0 && item.getX() < cover.getWidth() && item.getY() > 0 && item.getY() < cover.getHeight());
        }
        // 2 + 10 + 3 brings the cover to exactly 15 photos. After that, the open-image button
        // starts no gallery and shows the limit toast instead.
        pickPhotos(p, p, p, p, p, p, p, p, p, p);
        pickPhotos(p, p, p);
        assertEquals(15, cover.getImages().size());
        a.findViewById(R.id.imageViewOpenImage).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(a.getString(R.string.msg_onClick_add_photo_onFreeForm_img_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textAndStickersArePlacedAtTheCoverCentreAndDrawUsesThePickedBrush() {
        String text = photo("text.png", Color.YELLOW);
        ShadowActivity.IntentForResult pick = click(R.id.imageViewAddText, TextArtLibActivity.class, 1100);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("textimgurl", text));
        pick = click(R.id.imageViewSticker, StickerCategoryActivity.class, 1001);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("StickerpathList",
                new ArrayList<>(Arrays.asList("drawable://" + R.drawable.ic_localsic_01))));
        settle();
        assertEquals(2, cover.getImages().size());
        for (Object o : cover.getImages()) {
            assertTrue(o instanceof StickerItem);
            // Both items are centred on the cover to within 1.5 pixels.
            assertEquals(cover.getWidth() / 2f, ((CanvasItem) o).getX(), 1.5f);
            assertEquals(cover.getHeight() / 2f, ((CanvasItem) o).getY(), 1.5f);
        }

        // The draw button opens a dialog. The test then calls the listener methods the picker
        // would call, instead of working the dialog itself.
        a.findViewById(R.id.imageViewDrawFreehand).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        // What the brush picker reports back to its host.
        a.onBrushSizeChanged(12);
        a.onColorChanged(Color.GREEN);
        // The stroke runs along one sixth of the cover's height, from x 5 to x 60. With a brush 12
        // wide (half width 6), the pixel 4 below the line at x 30 must turn green, and the pixel 9
        // below must keep its earlier colour.
        float y = cover.getHeight() / 6f;
        int before = shot(cover).getPixel(30, (int) y + 9);
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, y));
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, y));
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, y));
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, y));
        Bitmap s = shot(cover);
        assertNear(Color.GREEN, s.getPixel(30, (int) y + 4));
        assertEquals(before, s.getPixel(30, (int) y + 9));
        // The picked brush size is also stored in AppPreferences, and drawing adds no item to the
        // cover.
        assertEquals(12, AppPreferences.getBrushSize(a));
        assertEquals(2, cover.getImages().size());
    }

    /** Photos and stickers are decoded in the background, but join the cover on the UI thread, which draws it. */
    @Test
    public void pickedPhotosAndStickersJoinTheCoverOnTheUiThread() throws Exception {
        ShadowActivity.IntentForResult pick = click(R.id.imageViewOpenImage, GalleryMultiSelectionActivity.class, 100);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("arrayImage", new ArrayList<>(Arrays.asList(photo("p.jpg", Color.RED)))));
        pick = click(R.id.imageViewSticker, StickerCategoryActivity.class, 1001);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("StickerpathList",
                new ArrayList<>(Arrays.asList("drawable://" + R.drawable.ic_localsic_01))));
        // Once the background tasks have run, the cover is still empty. The items appear only when
        // the main looper idles, so they are added from work posted back to the UI thread.
        runOnWorker(tasks);
        assertTrue(cover.getImages().isEmpty());
        idle();
        assertEquals(2, cover.getImages().size());
    }

    @Test
    public void tappingAPlacedPhotoOffersRemoveAndYesRemovesIt() {
        pickPhotos(photo("p.jpg", Color.RED));
        CanvasItem photo = (CanvasItem) cover.getImages().get(0);
        // A tap is a DOWN and an UP at the photo's centre with no movement. It opens a
        // confirmation dialog whose yes button removes the item.
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, photo.getX(), photo.getY()));
        cover.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, photo.getX(), photo.getY()));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonDialogYes).performClick();
        assertTrue(cover.getImages().isEmpty());
    }

    @Test
    public void saveWritesAn851By315JpegWithTheBackgroundAndThePhoto() {
        // Saving an empty cover only shows a toast. The single file found later shows that this
        // first click wrote nothing.
        a.findViewById(R.id.imageViewSave).performClick();
        assertEquals(a.getString(R.string.toast_msg_save_clicked), ShadowToast.getTextOfLatestToast());
        pickPhotos(photo("p.jpg", Color.RED));
        CanvasItem photo = (CanvasItem) cover.getImages().get(0);
        a.findViewById(R.id.imageViewSave).performClick();
        settle();

        // The saved file goes to DCIM/Camera, named waterfalls followed by digits and .jpg.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles((d, n) -> n.matches("waterfalls\\d+\\.jpg"));
        assertEquals(1, saved.length);
        // After saving, the share screen is started with the file's absolute path, and the same
        // path is inserted into MediaStore as the image DATA column.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved[0].getAbsolutePath(), share.getStringExtra("imageUrl"));
        assertEquals(saved[0].getPath(), shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(851, jpeg.getWidth());
        assertEquals(315, jpeg.getHeight());
        // The photo's position in the view is scaled to the 851 by 315 output; for example, x 540
        // on a cover 1080 wide maps to 425 in the JPEG.
        assertNear(Color.RED, jpeg.getPixel((int) (photo.getX() * 851 / cover.getWidth()), (int) (photo.getY() * 315 / cover.getHeight())));
        assertBackground(BitmapFactory.decodeResource(a.getResources(), R.drawable.waterfall0), jpeg);
    }

    @Test
    public void backClosesTheBarFirstThenClearsAndLeaves() throws Exception {
        pickPhotos(photo("p.jpg", Color.RED));
        // A file in the cut directory and a memory-cache entry are set up here so that the second
        // back press can be seen removing them.
        new File(AppConstants.cutDirectory).mkdirs();
        new File(AppConstants.cutDirectory, "x.png").createNewFile();
        ImageLoader.getInstance().getMemoryCache().put("k_4x4", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        a.findViewById(R.id.imageViewShowToolSDialog).performClick();
        // The first back press only closes the open bar. The second finishes the activity, deletes
        // the cut directory even though it holds a file, empties the cover and clears the image
        // loader's memory cache.
        a.onBackPressed();
        assertFalse(a.findViewById(R.id.layoutBottomBar).isShown());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(new File(AppConstants.cutDirectory).exists());
        assertTrue(cover.getImages().isEmpty());
        assertNull(ImageLoader.getInstance().getMemoryCache().get("k_4x4"));
    }

    /**
     * Clicks a button and returns the for-result launch after checking its screen and request
     * code. The same launch is also recorded as a plain started activity, so that record is popped
     * too; otherwise a later getNextStartedActivity, as in the save test, would return this picker
     * instead of the share screen.
     */
    private ShadowActivity.IntentForResult click(int button, Class<?> screen, int request) {
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), pick.intent.getComponent().getClassName());
        assertEquals(request, pick.requestCode);
        return pick;
    }

    private void pickPhotos(String... paths) {
        ShadowActivity.IntentForResult pick = click(R.id.imageViewOpenImage, GalleryMultiSelectionActivity.class, 100);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("arrayImage", new ArrayList<>(Arrays.asList(paths))));
        settle();
    }

    /**
     * Running tasks and idling repeat until the queue stays empty, because work done while idling
     * can queue more background tasks.
     */
    private void settle() {
        do {
            while (!tasks.isEmpty()) tasks.remove(0).run();
            idle();
        } while (!tasks.isEmpty());
    }

    /** The right edge, half way down, shows the frame's right edge (centre crop cuts top and bottom). */
    private static void assertBackground(Bitmap frame, Bitmap image) {
        // The frame is sampled 3 pixels from its right edge and the image 2 pixels from its own,
        // both half way down. A centre crop keeps the frame's full width, so the right edges line
        // up while the top and bottom are cut off equally.
        assertNear(frame.getPixel(frame.getWidth() - 3, frame.getHeight() / 2), image.getPixel(image.getWidth() - 2, image.getHeight() / 2));
    }
}
