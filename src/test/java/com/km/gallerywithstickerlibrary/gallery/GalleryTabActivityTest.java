/*
 * Checks the single-choice gallery and provides two helpers that the other screen tests import.
 * photo writes real image files under external storage, and waitFor pumps the main looper while
 * background work finishes. The test builds a folder tree, starts the gallery with the extras the
 * editor sends, and waits for the grid to fill. It then checks which files are listed and that a
 * tap finishes the activity with the tapped file's path.
 */
package com.km.gallerywithstickerlibrary.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.km.waterfallcollage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GalleryTabActivityTest {

    /** Writes a small image at the path under external storage; returns its absolute path. */
    public static String photo(String name, int w, int h) throws Exception {
        // The name is a relative path such as "DCIM/Camera/a.jpg", so the missing folders are made
        // first.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The format follows the extension; the quality of 90 matters only for JPEG, since PNG
            // is lossless.
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    /** Idles the main looper until the probe gives a value other than null or false. */
    public static <T> T waitFor(Callable<T> probe) throws Exception {
        // Up to 1000 rounds with 20 ms sleeps, so roughly 20 seconds plus the idle time before it
        // gives up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            // A Boolean probe returns TRUE once its condition holds, while false and null keep it
            // waiting; any other non-null value is returned as it is.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // Started as EditScreen.openGallery starts it; the result read back as EditScreen reads it.
    @Test
    public void listsDcimAndPicturesAndReturnsTappedPath() throws Exception {
        // The two files the grid is expected to list, one under DCIM and one under Pictures.
        String camera = photo("DCIM/Camera/a.jpg", 40, 30);
        String pictures = photo("Pictures/Saved/b.png", 30, 40);
        // These three must not appear: a file in the hidden .thumbnails folder, one outside DCIM
        // and Pictures, and a file that is not an image.
        photo("DCIM/.thumbnails/t.jpg", 10, 10);
        photo("Download/c.jpg", 10, 10);
        new File(Environment.getExternalStorageDirectory(), "DCIM/notes.txt").createNewFile();

        Intent intent = new Intent().putExtra(GalleryExtras.EXTRA_TITLE, "Choose an image for Embed Collage Frames")
                .putExtra(GalleryExtras.EXTRA_ALLOW_MULTIPLE, false).putExtra("editScreen", true).putExtra("isCollage", true);
        Activity activity = Robolectric.buildActivity(GalleryTabActivity.class, intent).setup().get();
        assertEquals("Choose an image for Embed Collage Frames",
                ((TextView) activity.findViewById(R.id.h6_galleryTitle)).getText().toString());
        GridView grid = (GridView) activity.findViewById(R.id.h6_galleryGrid);
        // The scan runs in the background, so the count is polled rather than read once.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        GalleryTabActivity.ThumbAdapter adapter = (GalleryTabActivity.ThumbAdapter) grid.getAdapter();
        // Sets are compared because the test makes no claim about the order of the thumbnails.
        assertEquals(new HashSet<>(Arrays.asList(camera, pictures)), new HashSet<>(adapter.items));

        // The position comes from the adapter's own list, since the grid order is not fixed by the
        // test.
        int position = adapter.items.indexOf(pictures);
        // The view is null; the activity is expected to use only the position.
        grid.performItemClick(null, position, position);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(pictures, shadowOf(activity).getResultIntent().getStringExtra("path"));
    }
}
