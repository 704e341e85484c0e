/*
 * Robolectric tests of the cut and paste flow: cutting a shape out of a photo in StickerActivity,
 * erasing and applying effects in EditActivity, placing cut-outs, stickers and text on a frame,
 * and managing saved cut-outs through EditGalleryActivity and AdvancedImageDisplayScreen. Pictures
 * are generated as solid or patterned PNGs in external storage, so each pixel's colour is known.
 * Screens are driven with synthetic strokes and checked by sampling views drawn into bitmaps, or
 * saved files, with a colour tolerance. Before each test emptyCutDir points the static
 * EffectBitmaps paths at a new cut-out folder and sets StickerActivity.isCutDone, because statics
 * outlive a single test; asynchronous work is awaited with waitFor.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.FrameSelectionScreen;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpastenew.AdvancedImageDisplayScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The cut and paste jobs, started from CutPasteFrames as the home screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CutPasteTest {
    /**
     * Opaque colours of the four quarters of the test photo, compared through near because scaling
     * and filtering shift channels slightly.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;
    /**
     * NEW and OLD tell cut-outs of different ages apart; STICKER and TEXT mark overlays, so a
     * sampled pixel shows which layer lies on top.
     */
    static final int NEW = 0xFFFF00FF, OLD = 0xFF00FFFF, STICKER = 0xFFFF8000, TEXT = 0xFF808000;

    /**
     * Folder where cut-outs are saved and listed; set anew before each test.
     */
    File cutDir;

    @Before
    public void emptyCutDir() throws Exception {
        // Prepares external storage with DCIM and Pictures folders.
        com.km.waterfallcollage.designerframe.DesignerFrameTest.sdcard(); // DCIM and Pictures in external storage
        // FileProvider caches its roots across tests, and each test has its own storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map; clearing it through reflection makes FileProvider build
        // its roots again from this test's storage.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Each test has its own storage, as a fresh process on a new device would.
        cutDir = new File(Environment.getExternalStorageDirectory(), "WaterfallCollage/.cutouts");
        // Both paths point at the same folder, so what a save writes is what the paste list and
        // edit gallery read.
        EffectBitmaps.cutPhotoPath = EffectBitmaps.savePath = cutDir.getPath();
        // true means no cut is being saved; job 4 shows Edit waiting while it is false.
        StickerActivity.isCutDone = true;
    }

    // Job 1: Cut -> gallery -> cut mode; a stroke shows the cut-out; Close, too small, Done saves.
    @Test
    public void cutSavesOnlyThePixelsInsideTheStroke() throws Exception {
        CutPasteFrames cpf = Robolectric.buildActivity(CutPasteFrames.class).setup().get();
        cpf.onCut(null);
        // Cut first asks the gallery for a photo through startActivityForResult; receiveResult
        // feeds back the path of the generated quadrant photo.
        ShadowActivity.IntentForResult pick = shadowOf(cpf).getNextStartedActivityForResult();
        assertEquals(GalleryTabActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(cpf).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("path", quadrants("DCIM/Camera/q.png")));
        Intent cut = shadowOf(cpf).getNextStartedActivity();
        assertEquals(StickerActivity.class.getName(), cut.getComponent().getClassName());
        // CutPasteFrames finishes as it opens the cut screen.
        assertTrue(cut.getBooleanExtra("iscut", false) && cpf.isFinishing());

        StickerActivity sa = openCut(cut);
        StickerView sv = (StickerView) sa.findViewById(R.id.sticker);
        Dialog confirm = cutSquare(sv);
        Bitmap preview = ((BitmapDrawable) ((ImageView) confirm.findViewById(R.id.imageView_cropped)).getDrawable()).getBitmap();
        assertCutOut(preview);

        confirm.findViewById(R.id.button_close).performClick();
        assertFalse(confirm.isShowing());
        // A stroke beside the photo encloses nothing.
        Rect r = sv.imageRect;
        // Needs a margin wider than 20 px left of the photo, so the stroke from x=2 to left-4
        // stays outside the image and encloses none of it.
        assertTrue(r.left > 20);
        stroke(sv, new float[][]{{2, r.top + 20}, {r.left - 4, r.top + 20}, {r.left - 4, r.top + 80}, {2, r.top + 80}});
        waitFor(() -> sa.getString(R.string.msg_too_small_area_error).equals(ShadowToast.getTextOfLatestToast()));

        // A second cut, this time confirmed; the save runs asynchronously, so the test waits until
        // the screen finishes.
        confirm = cutSquare(sv);
        confirm.findViewById(R.id.button_done).performClick();
        waitFor(() -> sa.isFinishing());
        File[] saved = cutDir.listFiles();
        assertEquals(1, saved.length);
        // Exactly one file is saved, with a name made of digits and .png.
        assertTrue(saved[0].getName().matches("\\d+\\.png"));
        assertCutOut(BitmapFactory.decodeFile(saved[0].getPath()));
        assertEquals(sa.getString(R.string.msg_cut_photo_save_success), ShadowToast.getTextOfLatestToast());
    }

    // Job 2: Advanced -> EditActivity: erase, brush size, undo/redo, effects, Done.
    @Test
    public void advancedEditErasesAppliesEffectsAndSaves() throws Exception {
        StickerActivity sa = openCut(new Intent().putExtra("url", quadrants("DCIM/Camera/q.png")).putExtra("iscut", true));
        // Advanced saves the cut and starts EditActivity with the saved path, which must lie in
        // cutDir.
        cutSquare((StickerView) sa.findViewById(R.id.sticker)).findViewById(R.id.button_adavanced).performClick();
        Intent edit = waitFor(() -> shadowOf(sa).getNextStartedActivity());
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        File file = new File(edit.getStringExtra("editimagepath"));
        assertEquals(cutDir, file.getParentFile());

        EditActivity ea = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        EraseView ev = (EraseView) ea.findViewById(R.id.sticker);
        // Waits for layout and for the picture to load before reading its size.
        waitFor(() -> ev.getWidth() > 0 && ev.getErasedBitmap() != null);
        int w = ev.getErasedBitmap().getWidth(), h = ev.getErasedBitmap().getHeight();
        SeekBar size = (SeekBar) ea.findViewById(R.id.seekBarBrushSize);
        // Progress 60 gives a wide brush: a stroke at mid height also clears the pixel 6 px below
        // the line.
        size.setProgress(60);
        erase(ev, 0.5f, w, h);
        assertEquals(0, alpha(ev, w / 2, h / 2 + 6));
        size.setProgress(2); // the minimum size, 5
        // The thin stroke at 80% height clears its own line but leaves the pixel 6 px below
        // opaque.
        erase(ev, 0.8f, w, h);
        assertEquals(0, alpha(ev, w / 2, (int) (0.8f * h)));
        assertEquals(255, alpha(ev, w / 2, (int) (0.8f * h) + 6));
        // Undo takes back only the last stroke, so the 80% line is restored while the middle stays
        // erased; redo applies it again.
        ea.findViewById(R.id.imageView_undo).performClick();
        assertEquals(255, alpha(ev, w / 2, (int) (0.8f * h)));
        assertEquals(0, alpha(ev, w / 2, h / 2));
        ea.findViewById(R.id.imageView_redo).performClick();
        assertEquals(0, alpha(ev, w / 2, (int) (0.8f * h)));

        int x = w / 4, y = h / 4; // the red quarter
        effect(ea, 3); // black and white
        // Black and white gives grey, equal red, green and blue, and no longer pure red; waitFor
        // allows for the effect being computed off the main thread.
        waitFor(() -> { int c = pixel(ev, x, y); return c != RED && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c); });
        // Effect 0 brings back the original, so each following effect starts from the unflipped
        // picture.
        effect(ea, 0); // original
        assertNear(RED, pixel(ev, x, y));
        effect(ea, 1); // flip horizontal
        // Flipping left to right puts the green quarter under the top-left sample point.
        assertNear(GREEN, pixel(ev, x, y));
        effect(ea, 0);
        effect(ea, 2); // flip vertical
        // Flipping top to bottom puts the blue quarter there.
        assertNear(BLUE, pixel(ev, x, y));
        effect(ea, 0);
        effect(ea, 4); // sepia
        // Sepia is a warm tone with red above green above blue; the lambda returns the colour, or
        // null to keep waiting, and that colour is kept for the next comparison.
        int sepia = waitFor(() -> { int c = pixel(ev, x, y); return Color.green(c) > 40 && Color.red(c) > Color.green(c) && Color.green(c) > Color.blue(c) ? c : null; });
        effect(ea, 0);
        assertNear(RED, pixel(ev, x, y));
        effect(ea, 5); // old photo: sepia, faded
        // Old photo must come out redder than sepia by more than 15 and still warmer than blue.
        waitFor(() -> { int c = pixel(ev, x, y); return c != RED && Color.red(c) > Color.red(sepia) + 15 && Color.red(c) > Color.blue(c); });

        // Zoom: a drag pans the picture and erases nothing.
        ea.findViewById(R.id.textView_zoom).performClick();
        Bitmap before = render(ev);
        // In zoom mode the same stroke pans: the stroke line stays opaque while the drawn view
        // changes.
        erase(ev, 0.25f, w, h);
        assertEquals(255, alpha(ev, w / 2, h / 4));
        assertFalse(before.sameAs(render(ev)));

        Bitmap erased = ev.getErasedBitmap();
        // The rect starts inverted, left w and top h with right and bottom 0, so the first
        // non-empty pixel pulls left and top down and later pixels push right and bottom out.
        Rect content = new Rect(w, h, 0, 0); // what Done keeps: the pixels that are not empty
        for (int i = 0; i < w; i++)
            for (int j = 0; j < h; j++)
                if (erased.getPixel(i, j) != 0) content.union(i, j);
        ea.findViewById(R.id.imageButtonIcDone).performClick();
        waitFor(() -> ea.isFinishing());
        Bitmap out = BitmapFactory.decodeFile(file.getPath());
        // union keeps the last pixel coordinate, so content columns 10 to 49 give right-left 39
        // and a width of 40, hence the +1.
        assertEquals(content.width() + 1, out.getWidth());
        assertEquals(content.height() + 1, out.getHeight());
        // The erased middle stays transparent in the cropped file, while the sample point (x, y)
        // in the file is expected opaque.
        assertEquals(0, Color.alpha(out.getPixel(out.getWidth() / 2, out.getHeight() / 2)));
        assertEquals(255, Color.alpha(out.getPixel(x, y)));
    }

    // Job 3: Paste -> frame selection; on the frame the list is newest first, items placed and saved.
    @Test
    public void pasteListPlacesCutOutsAndSaves() throws Exception {
        // Two cut-outs whose modification times set their order; NEW is the newer.
        cutOut(OLD, 1000000000000L);
        String newest = cutOut(NEW, 1600000000000L);
        ActivityController<CutPasteFrames> cc = Robolectric.buildActivity(CutPasteFrames.class).setup();
        cc.get().onPaste(null);
        Intent frames = shadowOf(cc.get()).getNextStartedActivity();
        assertEquals(FrameSelectionScreen.class.getName(), frames.getComponent().getClassName());
        assertTrue(frames.getBooleanExtra("paste_photo", false));
        // After a pause and resume, Paste still starts an activity.
        cc.pause().resume();
        cc.get().onPaste(null);
        assertNotNull(shadowOf(cc.get()).getNextStartedActivity());

        StickerActivity sa = Robolectric.buildActivity(StickerActivity.class,
                new Intent().putExtra("paste_photo", true).putExtra("frameindex", 0)).setup().get();
        StickerView sv = (StickerView) sa.findViewById(R.id.sticker);
        ViewGroup list = (ViewGroup) sa.findViewById(R.id.containerCategory);
        waitFor(() -> list.getChildCount() == 2 && sv.getWidth() > 0);
        // Each item's tag is its path; the first is the newest file.
        assertEquals(newest, list.getChildAt(0).getTag());
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.imageViewCategoryIcon);
        assertNear(NEW, waitFor(() -> (BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(1, 1));
        sa.findViewById(R.id.imageButtonIcPaste).performClick(); // the strip toggles
        assertEquals(View.GONE, sa.findViewById(R.id.layoutPasteList).getVisibility());
        sa.findViewById(R.id.imageButtonIcPaste).performClick();

        sa.findViewById(R.id.imageButtonIcSave).performClick();
        // Saving with nothing placed only shows a toast.
        assertEquals(sa.getString(R.string.msg_pls_add_sticker), ShadowToast.getTextOfLatestToast());

        int cx = sv.getWidth() / 2, cy = sv.getHeight() / 2;
        // Clicking an item places the cut-out at the view's centre; the drag 60 px to the right
        // moves it, so it shows at cx+90 and no longer at cx-30.
        list.getChildAt(0).performClick();
        assertNear(NEW, render(sv).getPixel(cx, cy));
        stroke(sv, new float[][]{{cx, cy}, {cx + 30, cy}, {cx + 60, cy}});
        assertNear(NEW, render(sv).getPixel(cx + 90, cy));
        assertFalse(near(NEW, render(sv).getPixel(cx - 30, cy)));

        // Sticker and text are both expected at this point, a third of the way down, and the text,
        // added later, lies on top.
        int sx = cx, sy = sv.getHeight() / 3;
        // Coordinates are inside the button's own bounds.
        tap(sa.findViewById(R.id.tv_addStickers), 5, 5);
        ShadowActivity.IntentForResult picker = shadowOf(sa).getNextStartedActivityForResult();
        assertEquals(StickerCategoryActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<String> stickers = new ArrayList<>();
        stickers.add("file://" + png(STICKER, 40, 40, "stickers/s.png"));
        shadowOf(sa).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("StickerpathList", stickers));
        waitFor(() -> near(STICKER, render(sv).getPixel(sx, sy)));
        tap(sa.findViewById(R.id.tv_addtext), 5, 5);
        Intent text = shadowOf(sa).getNextStartedActivityForResult().intent;
        assertEquals(TextArtLibActivity.class.getName(), text.getComponent().getClassName());
        shadowOf(sa).receiveResult(text, Activity.RESULT_OK, new Intent().putExtra("textimgurl", png(TEXT, 50, 30, "text/t.png")));
        assertNear(TEXT, render(sv).getPixel(sx, sy));

        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // With DCIM/Camera present the save goes there.
        camera.mkdirs();
        while (shadowOf(sa).getNextStartedActivity() != null) ; // the pickers
        sa.findViewById(R.id.imageButtonIcSave).performClick();
        // Saving runs asynchronously and ends by starting the share screen with the file path.
        Intent share = waitFor(() -> shadowOf(sa).getNextStartedActivity());
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File jpeg = new File(share.getStringExtra("imageUrl"));
        assertEquals(camera, jpeg.getParentFile());
        assertTrue(jpeg.getName().matches("waterfalls\\d+\\.jpg"));
        // The first MediaStore insert records the saved path in its _data column.
        assertEquals(jpeg.getPath(), shadowOf(sa.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));
        Bitmap out = BitmapFactory.decodeFile(jpeg.getPath());
        Rect r = sv.imageRect;
        // The file has the photo's size, not the view's; a view point maps to it by its offset
        // from imageRect scaled by file size over rect size, so with left 20, rect width 300 and
        // file width 600 a view x of 200 becomes (180)*600/300 = 360.
        assertEquals(sv.getBitmap().getWidth(), out.getWidth());
        assertNear(NEW, out.getPixel((cx + 90 - r.left) * out.getWidth() / r.width(), (cy - r.top) * out.getHeight() / r.height()));
        assertEquals(sa.getString(R.string.save_msg), ShadowToast.getTextOfLatestToast());

        // A tap on an item asks Yes/No; Yes removes it.
        tap(sv, cx + 90, cy);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.findViewById(R.id.buttonDialogYes).performClick();
        assertFalse(near(NEW, render(sv).getPixel(cx + 90, cy)));
    }

    // Job 4: Advanced -> saved cut-outs newest first -> Edit, Move to gallery, Share, Delete.
    @Test
    public void editGalleryAndAdvancedScreenActions() throws Exception {
        // An older and a newer cut-out for the edit gallery and the display screen.
        String older = cutOut(OLD, 1000000000000L);
        String newer = cutOut(NEW, 1600000000000L);
        CutPasteFrames cpf = Robolectric.buildActivity(CutPasteFrames.class).setup().get();
        cpf.onAdvanced(null);
        Intent gallery = shadowOf(cpf).getNextStartedActivity();
        assertEquals(EditGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        EditGalleryActivity ega = Robolectric.buildActivity(EditGalleryActivity.class, gallery).setup().get();
        GridView grid = (GridView) ega.findViewById(R.id.gridView);
        // The grid lists both, newest first, labelled with the file time in the default locale and
        // time zone.
        assertEquals(2, grid.getAdapter().getCount());
        ImageItem first = (ImageItem) grid.getAdapter().getItem(0);
        assertEquals(newer, first.getPath());
        assertEquals(new SimpleDateFormat("MMM dd hh:mm aaa").format(new Date(1600000000000L)), first.getLabel());
        // Clicking the first item opens the display screen for the newer file.
        grid.performItemClick(null, 0, 0);
        Intent show = shadowOf(ega).getNextStartedActivity();
        assertEquals(newer, show.getStringExtra("imgPath"));

        AdvancedImageDisplayScreen aids = Robolectric.buildActivity(AdvancedImageDisplayScreen.class, show).setup().get();
        ImageView shown = (ImageView) aids.findViewById(R.id.imageview_showimage);
        assertNear(NEW, waitFor(() -> (BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(1, 1));
        // Tools shows the option popup.
        aids.onClickTools(null);
        assertEquals(View.VISIBLE, aids.findViewById(R.id.popupLayoutOption).getVisibility());
        // Edit waits while a cut is being saved, retrying with one dialog.
        StickerActivity.isCutDone = false;
        aids.onEdit(null);
        // After 900 ms nothing has started: Edit keeps retrying while the flag is false, with a
        // single dialog shown for all tries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(aids).getNextStartedActivity());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        StickerActivity.isCutDone = true;
        // Once the flag is true, 300 ms is enough for the next try to start EditActivity, dismiss
        // the dialog and finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent edit = shadowOf(aids).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(newer, edit.getStringExtra("editimagepath"));
        assertTrue(aids.isFinishing() && !waiting.isShowing());
        // Leaving the screen while Edit waits ends the retries.
        ActivityController<AdvancedImageDisplayScreen> left = Robolectric.buildActivity(AdvancedImageDisplayScreen.class, show).setup();
        StickerActivity.isCutDone = false;
        left.get().onEdit(null);
        // Destroyed while waiting; even after the flag turns true no activity may start.
        left.pause().stop().destroy();
        StickerActivity.isCutDone = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());

        aids = Robolectric.buildActivity(AdvancedImageDisplayScreen.class, show).setup().get();
        aids.onShare(null);
        Intent chooser = shadowOf(aids).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is served through the app's FileProvider authority.
        assertEquals("com.km.waterfallcollage.fileProvider", stream.getAuthority());

        // Delete takes the companions along.
        File c1 = new File(png(OLD, 4, 4, new File(newer.replace(".png", "_trim1.png"))));
        aids.onDelete(null);
        // Confirms the latest alert dialog with its positive button and runs the work this posts.
        yes();
        assertFalse(new File(newer).exists() || c1.exists());
        assertEquals(aids.getString(R.string.msg_previous_photo_deleted), ShadowToast.getTextOfLatestToast());

        // Without DCIM/Camera the fullest DCIM folder takes it, never .thumbnails.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // .thumbnails holds two files and Shots one, so .thumbnails would win on count but is
        // skipped and Shots takes the moved file.
        png(OLD, 4, 4, new File(dcim, ".thumbnails/a.png"));
        png(OLD, 4, 4, new File(dcim, ".thumbnails/b.png"));
        File shots = new File(png(OLD, 4, 4, new File(dcim, "Shots/a.png"))).getParentFile();
        aids = Robolectric.buildActivity(AdvancedImageDisplayScreen.class, new Intent().putExtra("imgPath", older)).setup().get();
        aids.onMoveGallery(null);
        yes();
        assertFalse(new File(older).exists());
        assertTrue(new File(shots, new File(older).getName()).exists());
        assertEquals(aids.getString(R.string.msg_photo_moved_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    // Job 5: Paste or Advanced with no cut-out yet opens Start.
    @Test
    public void withoutCutOutsPasteAndAdvancedOpenStart() throws Exception {
        // cutDir is empty here, so neither Paste nor Advanced has a cut-out to show.
        CutPasteFrames cpf = Robolectric.buildActivity(CutPasteFrames.class).setup().get();
        cpf.onPaste(null);
        Intent start = shadowOf(cpf).getNextStartedActivity();
        assertEquals(Start.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("isPaste", false));
        cpf.onAdvanced(null);
        start = shadowOf(cpf).getNextStartedActivity();
        assertEquals(Start.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("isTrim", false));
        // A save path that cannot be listed holds none either: the edit gallery closes.
        cutDir.getParentFile().mkdirs();
        // cutDir is made a plain file, so listing it yields no entries and the edit gallery closes
        // at once.
        assertTrue(cutDir.createNewFile());
        assertTrue(Robolectric.buildActivity(EditGalleryActivity.class).setup().get().isFinishing());
    }

    // Collage mode follows the landscape extra while its photo loads.
    @Test
    public void collageModeWithALandscapePhotoTurnsTheScreen() throws Exception {
        // An executor that drops every task keeps the photo load from ever running, so the
        // orientation must be set before loading ends.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the photo is still loading
        Intent collage = new Intent().putExtra("url", quadrants("DCIM/Camera/q.png")).putExtra("iscollage", true).putExtra("isLandscape", true);
        StickerActivity sa = Robolectric.buildActivity(StickerActivity.class, collage).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sa.getRequestedOrientation());
    }

    // The Magnifier button: while on, a finger on the photo shows the area round it at 2x in a loupe.
    @Test
    public void magnifierEnlargesTheAreaUnderTheFinger() throws Exception {
        StickerActivity sa = openCut(new Intent().putExtra("url", gradient("DCIM/Camera/g.png")).putExtra("iscut", true));
        StickerView sv = (StickerView) sa.findViewById(R.id.sticker);
        // The magnifier button is found as the second child of the licenseView's parent.
        View magnifier = ((ViewGroup) sa.findViewById(R.id.licenseView).getParent()).getChildAt(1);
        Bitmap plain = render(sv);
        magnifier.performClick();
        assertEquals(sa.getString(R.string.msg_magnifier_on), ShadowToast.getTextOfLatestToast());
        // The finger rests two thirds across and one third down.
        int fx = sv.getWidth() * 2 / 3, fy = sv.getHeight() / 3;
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        Bitmap on = render(sv);
        // Inverted start, as above, so the rect grows over every pixel whose colour changed.
        Rect loupe = new Rect(sv.getWidth(), sv.getHeight(), 0, 0); // where the two differ
        for (int x = 0; x < sv.getWidth(); x++)
            for (int y = 0; y < sv.getHeight(); y++)
                if (on.getPixel(x, y) != plain.getPixel(x, y)) loupe.union(x, y);
        int cx = loupe.centerX(), cy = loupe.centerY(), d = loupe.width() / 3;
        // The loupe is expected in the bottom-left corner, within 16 px, square and about a third
        // of the view's width.
        assertTrue(loupe.toString(), loupe.left < 16 && loupe.bottom > sv.getHeight() - 16
                && Math.abs(loupe.width() - sv.getWidth() / 3) < 12 && loupe.width() == loupe.height());
        // At 2x, an offset d in the loupe matches d/2 in the photo, so with d of 40 the loupe
        // pixel 40 px right of its centre shows the photo 20 px right of the finger.
        assertClose(plain.getPixel(fx, fy), on.getPixel(cx, cy));
        assertClose(plain.getPixel(fx + d / 2, fy), on.getPixel(cx + d, cy));
        assertClose(plain.getPixel(fx, fy - d / 2), on.getPixel(cx, cy - d));

        // Lifting the finger removes the loupe; once toggled off, a new touch draws none where the
        // loupe was.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, fx, fy, 0));
        assertTrue(render(sv).sameAs(plain));
        magnifier.performClick();
        assertEquals(sa.getString(R.string.msg_magnifier_off), ShadowToast.getTextOfLatestToast());
        sv.dispatchTouchEvent(MotionEvent.obtain(t + 40, t + 40, MotionEvent.ACTION_DOWN, fx, fy, 0));
        assertEquals(plain.getPixel(cx, cy), render(sv).getPixel(cx, cy));
        // Blue above 100 shows the sampled point lies on the photo, whose blue is 160, so the
        // comparison above says something.
        assertTrue(Color.blue(plain.getPixel(cx, cy)) > 100); // the photo, not the background
    }

    // EditActivity without a cut-out closes; with nothing left to save it says so.
    @Test
    public void editActivityWithoutPictureOrContent() throws Exception {
        // Without an editimagepath the editor shows a toast and closes.
        EditActivity ea = Robolectric.buildActivity(EditActivity.class).setup().get();
        assertTrue(ea.isFinishing() && ShadowToast.showedToast(ea.getString(R.string.msg_no_cut_photo_error)));
        // Colour 0 gives a fully transparent picture, so Done has no pixels to keep and reports
        // that it cannot save.
        Intent empty = new Intent().putExtra("editimagepath", png(0, 20, 20, new File(cutDir, "1.png")));
        EditActivity ea2 = Robolectric.buildActivity(EditActivity.class, empty).setup().get();
        waitFor(() -> ((EraseView) ea2.findViewById(R.id.sticker)).getErasedBitmap() != null);
        ea2.findViewById(R.id.imageButtonIcDone).performClick();
        waitFor(() -> ea2.isFinishing());
        assertEquals(ea2.getString(R.string.msg_unable_to_save), ShadowToast.getTextOfLatestToast());
        // Nor when the file cannot be written: here its folder has gone.
        ShadowToast.reset();
        EditActivity ea3 = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("editimagepath", cutOut(NEW, 1600000000000L))).setup().get();
        waitFor(() -> ((EraseView) ea3.findViewById(R.id.sticker)).getErasedBitmap() != null);
        // The folder is removed after the picture has loaded, so the save on Done has nowhere to
        // write.
        for (File f : cutDir.listFiles()) f.delete();
        assertTrue(cutDir.delete());
        ea3.findViewById(R.id.imageButtonIcDone).performClick();
        waitFor(() -> ea3.isFinishing());
        assertEquals(ea3.getString(R.string.msg_unable_to_save), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits for the bitmap and a laid-out imageRect, since later strokes are placed in imageRect
     * coordinates.
     */
    StickerActivity openCut(Intent cut) throws Exception {
        StickerActivity sa = Robolectric.buildActivity(StickerActivity.class, cut).setup().get();
        StickerView sv = (StickerView) sa.findViewById(R.id.sticker);
        waitFor(() -> sv.getBitmap() != null && !sv.imageRect.isEmpty());
        return sa;
    }

    /** Strokes round the middle half of the photo and waits for the confirm dialog. */
    Dialog cutSquare(StickerView sv) throws Exception {
        Rect r = sv.imageRect;
        // Quarter insets on each side: for a rect 0..200 by 0..400 the corners are (50,100) and
        // (150,300), and the nine points close the loop back at the start.
        float l = r.left + r.width() / 4f, t = r.top + r.height() / 4f, rt = r.right - r.width() / 4f, b = r.bottom - r.height() / 4f;
        stroke(sv, new float[][]{{l, t}, {(l + rt) / 2, t}, {rt, t}, {rt, (t + b) / 2}, {rt, b},
                {(l + rt) / 2, b}, {l, b}, {l, (t + b) / 2}, {l, t}});
        // Returns the dialog only once it shows and holds button_done, which tells the confirm
        // dialog from any other dialog.
        return waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.button_done) != null ? d : null;
        });
    }

    /** The cut-out keeps the photo inside the outline and is transparent outside it. */
    static void assertCutOut(Bitmap b) {
        // Corners outside the square must be transparent, while points a quarter in keep red top
        // left and yellow bottom right, measured on the cut-out's own size.
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 2, 1)));
        assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)));
        assertNear(RED, b.getPixel(b.getWidth() / 4, b.getHeight() / 4));
        assertNear(YELLOW, b.getPixel(b.getWidth() * 3 / 4, b.getHeight() * 3 / 4));
    }

    /** Erases across the middle half of the picture at height fy, in view coordinates. */
    static void erase(EraseView ev, float fy, int w, int h) {
        // Assumes the picture is drawn scaled to fit and centred: a 480x800 view with a 200x400
        // picture gives s=min(2.4,2)=2, dx=(480-400)/2=40 and dy=0.
        float s = Math.min(ev.getWidth() / (float) w, ev.getHeight() / (float) h);
        float dx = (ev.getWidth() - w * s) / 2, dy = (ev.getHeight() - h * s) / 2;
        float y = dy + fy * h * s;
        stroke(ev, new float[][]{{dx + 0.3f * w * s, y}, {dx + 0.5f * w * s, y}, {dx + 0.7f * w * s, y}});
    }

    /** Opens the effect menu, as the user must before each pick, and picks effect i. */
    static void effect(EditActivity ea, int i) {
        ea.findViewById(R.id.textView_effect).performClick();
        ((ViewGroup) ea.findViewById(R.id.textureLayout)).getChildAt(i).performClick();
    }

    static int pixel(EraseView ev, int x, int y) {
        return ev.getErasedBitmap().getPixel(x, y);
    }

    static int alpha(EraseView ev, int x, int y) {
        return Color.alpha(pixel(ev, x, y));
    }

    /**
     * A down, moves 20 ms apart, then an up 20 ms after the last point, followed by idle so work
     * posted by the view runs; one point makes a tap.
     */
    static void stroke(View v, float[][] pts) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pts[0][0], pts[0][1], 0));
        for (int i = 1; i < pts.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, pts[i][0], pts[i][1], 0));
        int n = pts.length - 1;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * n + 20, MotionEvent.ACTION_UP, pts[n][0], pts[n][1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View v, float x, float y) {
        stroke(v, new float[][]{{x, y}});
    }

    /**
     * Draws the view at its current size; the view must be laid out, because createBitmap rejects
     * a zero width or height.
     */
    static Bitmap render(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A 200x400 photo in four coloured quarters. */
    static String quadrants(String name) throws Exception {
        // The first clip intersects the full canvas, and REPLACE then swaps in each next quarter,
        // giving four 100x200 blocks.
        Bitmap b = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, 100, 200); c.drawColor(RED);
        c.clipRect(100, 0, 200, 200, android.graphics.Region.Op.REPLACE); c.drawColor(GREEN);
        c.clipRect(0, 200, 100, 400, android.graphics.Region.Op.REPLACE); c.drawColor(BLUE);
        c.clipRect(100, 200, 200, 400, android.graphics.Region.Op.REPLACE); c.drawColor(YELLOW);
        return write(b, new File(Environment.getExternalStorageDirectory(), name));
    }

    /** A photo whose red grows to the right and green downwards. */
    static String gradient(String name) throws Exception {
        // Red runs from 0 at x=0 to 255 at x=319 and green likewise down the 400 rows, with blue
        // fixed at 160; x=160 gives red 160*255/319 = 127.
        Bitmap b = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 400; y++)
                b.setPixel(x, y, Color.rgb(x * 255 / 319, y * 255 / 399, 160));
        return write(b, new File(Environment.getExternalStorageDirectory(), name));
    }

    static void assertClose(int expected, int actual) {
        // Only red and green are compared, within 5, since the gradient's blue never varies.
        assertTrue(Integer.toHexString(actual) + " != " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) < 6 && Math.abs(Color.green(expected) - Color.green(actual)) < 6);
    }

    /**
     * The file is named after the timestamp and given it as modification time, so listings sort by
     * it.
     */
    String cutOut(int color, long modified) throws Exception {
        File f = new File(png(color, 80, 80, new File(cutDir, modified + ".png")));
        f.setLastModified(modified);
        return f.getPath();
    }

    static String png(int color, int w, int h, String name) throws Exception {
        return png(color, w, h, new File(Environment.getExternalStorageDirectory(), name));
    }

    static String png(int color, int w, int h, File file) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return write(b, file);
    }

    static String write(Bitmap b, File file) throws Exception {
        // Creates the parent folders and returns the written path as a string.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Alpha above 200 rules out transparent pixels; each colour channel must then be within 39 of
     * the expected value.
     */
    static boolean near(int expected, int actual) {
        return Color.alpha(actual) > 200 && Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " != " + Integer.toHexString(expected), near(expected, actual));
    }
}
