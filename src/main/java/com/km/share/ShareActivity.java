/*
 * Shows one saved image file and lets the user send it to another app. The path read in onCreate
 * is used both to display the image and, on tap, to build a shareable content URI.
 */
package com.km.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.km.waterfallcollage.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Shows the saved image given as "imageUrl" (an absolute file path); Share offers it to other apps
 * through an ACTION_SEND chooser with a FileProvider URI.
 */
public class ShareActivity extends Activity {

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        imagePath = getIntent().getStringExtra("imageUrl");
        ImageLoader.getInstance().displayImage("file://" + imagePath, (ImageView) findViewById(R.id.h6_shareImage));
        findViewById(R.id.h6_shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authority must match a FileProvider declared in the manifest. getUriForFile
                // throws IllegalArgumentException for a file outside that provider's configured
                // paths.
                Uri uri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".fileProvider", new File(imagePath));
                Intent share = new Intent(Intent.ACTION_SEND);
                // The MIME type is always image/jpeg, whatever the file holds.
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI without holding a storage permission
                // itself.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.h6_share_via)));
            }
        });
    }
}
