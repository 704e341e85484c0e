/*
 * Home screen with a navigation drawer and a bottom banner ad. Every feature entry, from the
 * drawer or from a button, goes through a storage-write permission check before the matching
 * screen opens. The request code passed along (100 to 103) both tags the permission request and
 * selects the screen in openScreen, so onRequestPermissionsResult can open the same screen once
 * access is granted. If access is refused, a snackbar offers to open the app's system settings
 * page. Back first closes an open drawer, then may show an exit ad, and otherwise leaves.
 */
package com.km.waterfallcollage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.ads.client.AdManager;
import com.ads.client.BannerAds;
import com.km.waterfallcollage.cutpaste.util.utils.CutPasteFrames;
import com.km.waterfallcollage.designerframe.FrameSelectionForDesignerFrame;
import com.km.waterfallcollage.fbcover.FacebookCoverActivity;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_slide_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Initialize ads
        AdManager.initAds(getApplication());

		BannerAds.loadBanner(MainActivity.this, (FrameLayout) findViewById(R.id.adViewBottom), 2);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed and consumes the press. With the drawer closed, an exit ad can
        // take the press, and super.onBackPressed finishes the activity only when neither applies.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (AdManager.shouldShowExitAd(getApplication())) {
            AdManager.showExitAd(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Drawer items use the same request codes as the home buttons, so both paths lead to the
        // same screen.
        if (id == R.id.nav_embed_collage) {
            requestStoragePermission(101);
        } else if (id == R.id.nav_cutpaste) {
            requestStoragePermission(100);
        } else if (id == R.id.nav_designer) {
            requestStoragePermission(102);
        } else if (id == R.id.nav_fbcover) {
            requestStoragePermission(103);
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if(id == R.id.nav_privacy_policy) {
			// Share and privacy policy need no storage access and open directly.
			Intent privacyIntent = new Intent(this, DexatiPrivacyPolicy.class);
			startActivity(privacyIntent);
		}

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after any item, including ones that started another screen, and true
        // marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    private void shareApp() {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        String appPackageName = getPackageName();
        i.setType("text/plain");
        // The text is the shared_by_dexati string, a space, the share_link string with this app's
        // package name appended, and a fixed referrer parameter.
        String shareMsg = (getString(R.string.shared_by_dexati) + " "
                + getString(R.string.share_link) + appPackageName
                + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare");
        i.putExtra(android.content.Intent.EXTRA_TEXT, " " + shareMsg);
        // The chooser shows the system app picker every time instead of going straight to a
        // default app.
        startActivity(Intent.createChooser(i, getString(R.string.lbl_share_app)));
    }


    /**
     * on click of Cut/Paste Button
     * @param v
     */
    public void openCutPhoto(View v) {
        requestStoragePermission(100);
    }

    /**
     * on click of Photo Frames Button
     * @param v
     */
    public void onPhotoFramesCollage(View v) {
        requestStoragePermission(101);
    }

    /**
     * on click of Designer Frame Button
     * @param v
     */
    public void onClickDesignerFrame(View v) {
        requestStoragePermission(102);
    }

    /**
     * on click of Fb cover Button
     * @param view
     */
    public void onFbCover(View view) {
        requestStoragePermission(103);
    }

    /**
     * Checks permisson for storage and shows from snackbar for granting permission.
     * @param requestedScreen
     */
    private void requestStoragePermission(final int requestedScreen) {
        // If the permission is already granted, the screen opens at once with no dialog.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial, an indefinite rationale snackbar is shown and the system
            // dialog is requested only when its action is tapped. Otherwise the dialog is
            // requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. For example, in the case
                // where the permission was previously denied this additional rationale should be
                // provided to the user.
                Snackbar.make(findViewById(R.id.rootLayout),
                        R.string.permission_rationale_rw,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.done, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // requestedScreen is final so the listener can pass it on as the
                                // request code.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestedScreen);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestedScreen);
            }
        } else {
            openScreen(requestedScreen);
        }
    }

    /**
     * Open the requested screen as per the request code.
     * @param requestedScreen
     */
    private void openScreen(int requestedScreen) {
        Intent editScreenIntent;
        // A code outside 100 to 103 matches no case and opens nothing.
        switch (requestedScreen) {
            case 100:
                Intent cutPasteIntent = new Intent(MainActivity.this, CutPasteFrames.class);
                startActivity(cutPasteIntent);
                break;

            case 101:
                editScreenIntent = new Intent(MainActivity.this,
                        FrameSelectionScreen.class);
                // FrameSelectionScreen reads isCollage to pick its title and passes it on to the
                // edit screen.
                editScreenIntent.putExtra("isCollage", true);
                startActivity(editScreenIntent);
                break;

            case 102:
                Intent frameSelectionIntent = new Intent(MainActivity.this,
                        FrameSelectionForDesignerFrame.class);
                startActivity(frameSelectionIntent);
                break;

            case 103:
                editScreenIntent = new Intent(MainActivity.this,
                        FacebookCoverActivity.class);
                // The cover screen is launched in cover mode and not as a collage.
                editScreenIntent.putExtra("isCollage", false);
                editScreenIntent.putExtra("isFbCover", true);
                startActivity(editScreenIntent);
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is checked, since each request here asks for a single permission.
        // An empty results array falls through to the refusal branch.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // requestCode is the screen code given to requestPermissions, so a grant opens the
            // screen that asked.
            openScreen(requestCode);
        } else {
            Snackbar.make(findViewById(R.id.rootLayout),
                    R.string.permissions_not_granted_rw,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.goToPermissionSetting,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens this app's settings page so the user can grant the
                                    // permission by hand.
                                    MainActivity.openAppSettings(MainActivity.this);
                                }
                            }).show();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static method to open the Application screen of device, where user can manually grant all
     * the permissions.
     * @param activity
     */
    public static void openAppSettings(final Activity activity) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // A package URI with this app's package name points the settings screen at this app's
        // details.
        i.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // NEW_TASK starts the settings screen in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }
}
