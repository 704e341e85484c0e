/*
 * Decodes a file into a Bitmap subsampled toward a requested size and rotated upright by its EXIF
 * orientation, returning null when memory runs out. decodeScaled reads the orientation, makes a
 * bounds-only pass, sizes the sample with calculateInSampleSize, and then reopens the file for the
 * real decode.
 */
package com.km.waterfallcollage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ScaledBitmapDecoder {

    public static Bitmap decodeScaled(Context context, String filePath, int reqWidth, int reqHeight) {
        // The path is wrapped as a file Uri so it can be opened through the ContentResolver.
        Uri uri = toUri(filePath);
        InputStream inputStream = null;

        Matrix matrix = new Matrix();

        int rotateAngle = 0;
        try {
            // When EXIF cannot be read, rotateAngle stays 0 and no rotation is applied.
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateAngle = 270;
            }
        } catch (Exception e) {
        }

        matrix.postRotate(rotateAngle);
        Bitmap bitmap = null;

        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Scales the sample size by 1.5 and truncates the result, so 1 stays 1, 2 becomes 3
            // and 3 becomes 4.
            options.inSampleSize = (int) (options.inSampleSize * 1.5f);

            // The bounds pass consumed the stream, so it is closed and opened again for the pixel
            // decode.
            StreamUtils.closeQuietly(inputStream);
            inputStream = context.getContentResolver().openInputStream(uri);

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (rotateAngle != 0 && bitmap != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

        } catch (FileNotFoundException e) {
            // A missing file is only logged, and the method returns the still-null bitmap.
            Log.e("retro", "file " + filePath + " not found");
        } catch (OutOfMemoryError e) {
            // Recycles a bitmap decoded before the error, such as when the rotated copy runs out
            // of memory, and then returns null.
            if (bitmap != null) {
                bitmap.recycle();
            }
            System.gc();
            return null;
        } finally {
            StreamUtils.closeQuietly(inputStream);
        }

        return bitmap;
    }

    private static Uri toUri(String path) {
        return Uri.fromFile(new File(path));
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // calculate ratio
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                // Uses the shorter side: height for landscape images, width otherwise. A 4000 by
                // 3000 image with a 1000 by 1000 request gives round(3000 / 1000) = 3.
                inSampleSize = Math.round((float) height / reqHeight);
            } else {
                inSampleSize = Math.round((float) width / reqWidth);
            }
            // Also take the total number of pixels into account.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Grows the sample until the pixels kept fit within twice the requested count; in the
            // example, 12,000,000 / 9 is about 1,333,333, below the 2,000,000 cap, so 3 stays. A
            // ratio that rounds to 0 makes the float division infinite, so the loop raises it to
            // 1.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

}
