/*
 * Checks the screen shown after a save: it must display the saved image and share it through a
 * content URI. The test writes an 80x60 JPEG and starts the activity with its path. It waits until
 * the image view shows a drawable of full width, presses share, and then inspects the chooser
 * intent and the SEND intent wrapped inside it.
 */
package com.km.share;

import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.photo;
import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.km.waterfallcollage.R;
import com.km.waterfallcollage.designerframe.DesignerFrameTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    // Started as the editors start it after a save.
    @Test
    public void showsImageAndSharesItThroughFileProvider() throws Exception {
        DesignerFrameTest.sdcard();
        // The file name matches the "waterfalls<digits>.jpg" pattern that a save produces.
        String saved = photo("DCIM/Camera/waterfalls123.jpg", 80, 60);
        Activity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("imageUrl", saved)).setup().get();
        ImageView image = (ImageView) activity.findViewById(R.id.h6_shareImage);
        // Loading is asynchronous; the width of 80 shows that the saved file itself has been
        // decoded and shown, not a placeholder.
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 80);

        activity.findViewById(R.id.h6_shareButton).performClick();
        // The share button starts a chooser, and the real SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The grant flag lets the receiving app read the content URI without storage permission of
        // its own.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.km.waterfallcollage.fileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Camera/waterfalls123.jpg"));
    }
}
