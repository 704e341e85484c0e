/*
 * Robolectric tests of the home screen, MainActivity. start builds it visible with storage write
 * permission granted or denied, button finds a home-screen Button by its label, and next takes the
 * next started intent from the shadow's queue. The tests check which screen, with which extras,
 * each button and drawer item opens, the snackbar shown after the permission is denied, the share
 * chooser, the privacy policy screen and back handling with the drawer open. Each next call
 * consumes one queued intent, so the calls must follow the order in which the activities were
 * started.
 */
package com.km.waterfallcollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.km.waterfallcollage.cutpaste.util.utils.CutPasteFrames;
import com.km.waterfallcollage.designerframe.FrameSelectionForDesignerFrame;
import com.km.waterfallcollage.fbcover.FacebookCoverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission is set before the activity is built, since the shadow application answers the
     * activity's permission checks from this state.
     */
    private MainActivity start(boolean granted) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (granted) {
            app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** The home screen's button with the label. */
    private View button(MainActivity activity, int label) {
        // findViewsWithText matches the label anywhere in the decor view, including plain
        // TextViews, so only the first match that is a Button is returned; with no match the test
        // fails with the label in the message.
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (v instanceof Button) return v;
        throw new AssertionError("no button " + activity.getString(label));
    }

    /**
     * Removes the intent from the shadow queue; returns null once nothing more has been started.
     */
    private Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsOnHomeScreenWithToolbarDrawerAndEmptyBanner() {
        MainActivity activity = start(true);
        // The manifest's Application class is the one booted with the activity.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int id : new int[]{R.id.nav_embed_collage, R.id.nav_cutpaste, R.id.nav_designer,
                R.id.nav_fbcover, R.id.nav_share, R.id.nav_privacy_policy}) {
            assertNotNull(menu.findItem(id));
        }
        // The bottom ad container is expected to have no child view at all.
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.adViewBottom)).getChildCount());
    }

    @Test
    public void buttonsAndDrawerItemsOpenTheirScreensWhenGranted() {
        MainActivity activity = start(true);
        // Each click is followed by next, which consumes its intent so the following check sees
        // the next one.
        button(activity, R.string.ui_cut_paste).performClick();
        assertEquals(CutPasteFrames.class.getName(), next(activity).getComponent().getClassName());
        button(activity, R.string.ui_photo_frames).performClick();
        Intent frames = next(activity);
        assertEquals(FrameSelectionScreen.class.getName(), frames.getComponent().getClassName());
        assertTrue(frames.getBooleanExtra("isCollage", false));
        button(activity, R.string.ui_designer_frames).performClick();
        assertEquals(FrameSelectionForDesignerFrame.class.getName(), next(activity).getComponent().getClassName());
        button(activity, R.string.ui_fb_cover).performClick();
        Intent cover = next(activity);
        assertEquals(FacebookCoverActivity.class.getName(), cover.getComponent().getClassName());
        assertTrue(cover.getBooleanExtra("isFbCover", false));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // items and screens are paired by index; their order differs from the buttons above on
        // purpose, so each item is checked on its own.
        int[] items = {R.id.nav_cutpaste, R.id.nav_embed_collage, R.id.nav_designer, R.id.nav_fbcover};
        Class<?>[] screens = {CutPasteFrames.class, FrameSelectionScreen.class,
                FrameSelectionForDesignerFrame.class, FacebookCoverActivity.class};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), next(activity).getComponent().getClassName());
        }
    }

    @Test
    public void deniedPermissionShowsSnackbarWhoseActionOpensSettings() {
        MainActivity activity = start(false);
        // The toolbar is only a view argument. With the permission denied, the click requests it
        // with code 101 instead of opening frame selection.
        activity.onPhotoFramesCollage(activity.findViewById(R.id.toolbar));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started intent with
        // ACTION_REQUEST_PERMISSIONS, and nothing else is started after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(activity).getAction());
        assertEquals(null, next(activity));

        // Simulates the user refusing the request; idle then runs the work that shows the
        // snackbar.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permissions_not_granted_rw), text.getText().toString());
        // The snackbar action must open the app details settings for this package.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = next(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.km.waterfallcollage", settings.getData().toString());
    }

    @Test
    public void shareOpensChooserWithPackageNameAndReferrer() {
        MainActivity activity = start(true);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_share));
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text starts with a space before the shared-by string and holds the store link
        // followed by the package name and a referrer parameter.
        assertTrue(text.startsWith(" " + activity.getString(R.string.shared_by_dexati)));
        assertTrue(text.contains(activity.getString(R.string.share_link) + "com.km.waterfallcollage&referrer="));
    }

    @Test
    public void privacyPolicyShowsHtmlWithLinksAndUpLeaves() {
        MainActivity home = start(true);
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        home.onNavigationItemSelected(menu.findItem(R.id.nav_privacy_policy));
        Intent intent = next(home);
        // The intent from the drawer item is used to build the policy screen, so it receives the
        // same extras.
        ActivityController<DexatiPrivacyPolicy> controller =
                Robolectric.buildActivity(DexatiPrivacyPolicy.class, intent).setup();
        DexatiPrivacyPolicy policy = controller.get();
        TextView text = policy.findViewById(R.id.txt_privacy);
        assertTrue(text.getText().length() > 0);
        // No '<' left means the HTML was rendered rather than shown as markup, and URL spans show
        // the links were kept.
        assertFalse(text.getText().toString().contains("<"));
        assertTrue(text.getUrls().length > 0);
        // The Up item finishes the policy screen.
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void backClosesOpenDrawerFirstThenLeaves() {
        MainActivity activity = start(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens with no animation; the first back press must close it instead of
        // finishing the activity.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // the drawer settles as it is drawn, frame by frame
        Canvas canvas = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 50 ms advance two seconds of looper time, with a draw after each step so
        // the closing drawer settles.
        for (int i = 0; i < 40; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
