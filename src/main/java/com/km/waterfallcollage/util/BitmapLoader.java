/*
 * Decodes an image file into a Bitmap scaled down toward a requested size and turned upright by
 * its EXIF orientation. loadBitmap resolves a file path, reads only the image bounds, picks a
 * power-of-two sample size with calculateSampleSize, decodes, and then hands the result to
 * rotateByExif.
 */
package com.km.waterfallcollage.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class BitmapLoader {

    public static Bitmap loadBitmap(Context context, int maxWidth, int maxHeight, boolean fromContent, Uri uri, String filePath) {
        String imgPath = null;
        // An explicit filePath wins; otherwise a content Uri is resolved to a path through the
        // MediaStore DATA column, and any other Uri uses its path part. An empty cursor leaves
        // imgPath null.
        if (filePath == null) {
            if (fromContent) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor.moveToFirst()) {
                    imgPath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                }
                cursor.close();
            } else {
                imgPath = uri.getPath();
            }
        } else {
            imgPath = filePath;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels; the bitmap
        // it returns is null and is replaced below.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        int orientation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            // A missing or unreadable EXIF block leaves orientation at 0, which
            // calculateSampleSize treats as unrotated.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
        }

        options.inSampleSize = calculateSampleSize(options, maxWidth, maxHeight, orientation);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(imgPath, options);

        bitmap = rotateByExif(bitmap, imgPath);

        return bitmap;
    }

    public static Bitmap rotateByExif(Bitmap src, String srcPath) {
        try {
            Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(srcPath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            float rotateAngle = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotateAngle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotateAngle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotateAngle = 270;
            }

            if (rotateAngle != 0) {
                matrix.postRotate(rotateAngle);
                // The rotated copy replaces src, and the source is recycled so only one full-size
                // bitmap stays alive.
                Bitmap tmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                src.recycle();
                src = tmp;
            }
        } catch (Exception e) {
        }
        // Any exception in the block, such as unreadable EXIF data, returns src unchanged.
        return src;
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int orientation) {
        // Raw height and width of image
        int rawHeight = options.outHeight;
        int rawWidth = options.outWidth;
        int inSampleSize = 1;

        // For images stored at 90 or 270 degrees, the stored height becomes the displayed width,
        // so raw height is compared with reqWidth and raw width with reqHeight.
        if ((rawHeight > reqWidth || rawWidth > reqHeight) && (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
            final int heightRatio = Math.round((float) rawHeight / (float) reqWidth);
            final int widthRatio = Math.round((float) rawWidth / (float) reqHeight);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        } else if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int heightRatio = Math.round((float) rawHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) rawWidth / (float) reqWidth);
            // The smaller ratio keeps the decoded image at least about as large as the request on
            // one side. For a 4000 by 3000 image and a 1000 by 1000 request, the ratios are 3 and
            // 4, so 3 is chosen and then returned as 2.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Rounds down to a power of two, capped at 16. For example, 6 becomes 4, 8 stays 8 and 12
        // becomes 8. A 0 can come through if one ratio rounds down to 0. BitmapFactory treats
        // values below 1 as 1.
        if (inSampleSize >= 16){
            inSampleSize = 16;
        } else if (inSampleSize >= 8){
            return 8;
        } else if (inSampleSize >= 4){
            return 4;
        } else if (inSampleSize > 2){
            return 2;
        }

        return inSampleSize;
    }
}
