package com.km.waterfallcollage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** The decoding rules the editors' photo loads rest on. */
@RunWith(RobolectricTestRunner.class)
public class BitmapDecodingTest {

    /** The sample size is the power of two at or below the size ratio, at most 16. */
    @Test
    public void sampleSizeRoundsDownToAPowerOfTwo() {
        BitmapFactory.Options photo = new BitmapFactory.Options();
        photo.outWidth = 4000;
        photo.outHeight = 3000;
        assertEquals(2, BitmapLoader.calculateSampleSize(photo, 1333, 1000, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(4, BitmapLoader.calculateSampleSize(photo, 1000, 750, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(8, BitmapLoader.calculateSampleSize(photo, 500, 375, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(16, BitmapLoader.calculateSampleSize(photo, 250, 187, ExifInterface.ORIENTATION_NORMAL));
    }

    /** A file tagged as turned whose picture cannot be decoded gives null, as any undecodable file does. */
    @Test
    public void turnedButUndecodableFileGivesNull() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "broken.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Keeps the start and the Exif block, then scan data with no frame header before it.
        byte[] jpeg = Files.readAllBytes(file.toPath());
        int exifEnd = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        byte[] broken = Arrays.copyOf(jpeg, exifEnd + 40);
        broken[exifEnd] = (byte) 0xFF;
        broken[exifEnd + 1] = (byte) 0xDA;
        broken[exifEnd + 2] = 0;
        broken[exifEnd + 3] = 8;
        Files.write(file.toPath(), broken);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

        assertNull(ScaledBitmapDecoder.decodeScaled(RuntimeEnvironment.getApplication(), file.getPath(), 100, 100));
    }
}
