/*
 * Checks that an editor opened with a licence from the photo search shows its licence button, and
 * that the button starts PhotoLicenseActivity, which shows the licence text with its address as a
 * link.
 */
package com.km.waterfallcollage.flickr;

import static com.km.gallerywithstickerlibrary.gallery.GalleryTabActivityTest.photo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.km.waterfallcollage.EditLandscapeScreen;
import com.km.waterfallcollage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoLicenseActivityTest {

    // An editor opened from the photo search shows the licence button; it opens the licence screen.
    @Test
    public void licenceButtonShowsPhotosLicence() throws Exception {
        String license = "CC BY 2.0 https://creativecommons.org/licenses/by/2.0/";
        // The photo helper writes a picture of 160 by 96 under the given storage path and returns
        // its path. The extras match what a photo-search pick sends to the landscape editor.
        Intent fromSearch = new Intent().putExtra("url", photo("Android/data/flickr/p.jpg", 160, 96))
                .putExtra("license", license).putExtra("isCollage", true);
        Activity editor = Robolectric.buildActivity(EditLandscapeScreen.class, fromSearch).setup().get();
        View button = editor.findViewById(R.id.licenseView);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(PhotoLicenseActivity.class.getName(), intent.getComponent().getClassName());
        // The licence screen is built from the exact intent the button started, so the licence
        // extra it shows is the one the editor passed on.
        Activity screen = Robolectric.buildActivity(PhotoLicenseActivity.class, intent).setup().get();
        TextView text = (TextView) screen.findViewById(R.id.h6_licenseText);
        assertEquals(license, text.getText().toString());
        assertEquals(1, text.getUrls().length); // the address is a link
    }
}
