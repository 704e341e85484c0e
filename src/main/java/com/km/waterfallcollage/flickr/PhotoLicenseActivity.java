package com.km.waterfallcollage.flickr;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.km.waterfallcollage.R;

/**
 * Shows the photo licence given as "license"; a web address in it is a live link (autoLink in
 * the layout).
 */
public class PhotoLicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_license);
        ((TextView) findViewById(R.id.h6_licenseText)).setText(getIntent().getStringExtra("license"));
    }
}
