/*
 * Shows one saved image, whose path comes from the "imgPath" extra, scaled to the screen size, and
 * offers edit, share, move-to-gallery and delete actions that the layout's click handlers call.
 * Edit waits for a flag set elsewhere by polling through a main-thread Handler behind a loading
 * dialog, then passes the same path to the editor and closes. Move and delete ask for confirmation
 * first, act on the file, and finish the screen whether or not the file operation worked. An
 * interstitial ad is shown on opening and on back, but only when one is ready.
 */
package com.km.waterfallcollage.cutpastenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ads.client.AdManager;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpaste.util.imageloader.ImageDisplayHelper;
import com.km.waterfallcollage.cutpaste.util.utils.EditActivity;
import com.km.waterfallcollage.cutpaste.util.utils.StickerActivity;

import java.io.File;

public class AdvancedImageDisplayScreen extends Activity {
    private ImageView imageView;
    String imagePath;
    LinearLayout popupLayout;
    private int screenWidth, screenHeight;
    ImageDisplayHelper imageHelper;
    private LoadingDialog loadingDialog;
    /**
     * Every message, whatever its what code, calls onEdit(null), so a delayed message simply
     * becomes the next poll; the code 10 that onEdit sends is never read.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            onEdit(null);
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advancedimagescreen);

        // Must run before the ImageDisplayHelper is built, because it fills in the width and
        // height passed to that helper.
        initScreenSize();

        imageView = (ImageView) findViewById(R.id.imageview_showimage);
        popupLayout = (LinearLayout) findViewById(R.id.popupLayoutOption);
        // The tools popup starts hidden, and onClickTools switches it between visible and gone.
        popupLayout.setVisibility(View.GONE);

        // Every action below works on this one path, and nothing here reassigns it.
        imagePath = getIntent().getStringExtra("imgPath");

        imageHelper = new ImageDisplayHelper(this, screenWidth, screenHeight);
        imageHelper.displayImage(imagePath, imageView);

        if (AdManager.isInterstitialReady(getApplication())) {
            AdManager.showInterstitial();
        }
    }

    @Override
    public void onBackPressed() {
        if (AdManager.isInterstitialReady(getApplication())) {
            AdManager.showInterstitial();
        }
        // The ad is requested before super.onBackPressed, which finishes the activity.
        super.onBackPressed();
    }

    private void initScreenSize() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Full display size in pixels, used as the bound for decoding the image.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    @Override
    protected void onDestroy() {
        // A pending edit retry must not run once this screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (imageView != null) {
            imageView.destroyDrawingCache();
            imageView = null;
        }
        if (imageHelper != null) {
            imageHelper.clear();
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Opens the editor only once StickerActivity.isCutDone is set, passing the same image path, then
     * closes this screen so back does not return here.
     */
    public void onEdit(View v) {
        if(StickerActivity.isCutDone) {
            Intent intent = new Intent(AdvancedImageDisplayScreen.this, EditActivity.class);
            intent.putExtra("editimagepath", imagePath);
            startActivity(intent);
            // The dialog may have been shown by an earlier poll, so it is dismissed and cleared
            // before this screen finishes.
            if(loadingDialog!=null){
                loadingDialog.dismiss();
                loadingDialog=null;
            }
            finish();
        }
        else {
            // Show progress and retry via the handler until the cut is ready
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                loadingDialog.show(getString(R.string.msg_preparing));
            }
            // The handler re-enters onEdit on the main thread every 300 ms until
            // StickerActivity.isCutDone turns true.
            handler.sendEmptyMessageDelayed(10, 300);
        }
    }

    public void onClickTools(View v) {
        if (popupLayout.getVisibility() == View.VISIBLE)
            popupLayout.setVisibility(View.GONE);
        else
            popupLayout.setVisibility(View.VISIBLE);
    }

    public void onMoveGallery(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_move_to_gallery)
                .setMessage(R.string.msg_confirm_move_photo_to_gallery)
                .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file;
                        File from, to;
                        from = new File(imagePath);
                        // The file keeps its name inside the chosen folder. renameTo returns false
                        // if the move fails, and then neither the scan nor the toast happens,
                        // though the screen still closes.
                        to = new File(getSaveDirectory(), from.getName());
                        if (from.renameTo(to)) {
                            file = to;
                            // The media scanner broadcast makes the moved file show up in gallery
                            // apps.
                            Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri fileUri = Uri.fromFile(file);
                            mediaScan.setData(fileUri);
                            sendBroadcast(mediaScan);
                            Toast.makeText(AdvancedImageDisplayScreen.this,
                                    R.string.msg_photo_moved_to_gallery, Toast.LENGTH_SHORT).show();

                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.msg_no, null);
        alertDialog.show();
    }

    /**
     * Prefers DCIM/Camera. Otherwise it picks the DCIM subfolder with the most entries, and if
     * DCIM has no entries, cannot be listed or has no suitable folder, it falls back to the public
     * Pictures directory.
     */
    public File getSaveDirectory() {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File saveDir = new File(sdDir, "Camera");
        if (saveDir.exists() && saveDir.isDirectory())
            return saveDir;
        else {
            File files[] = sdDir.listFiles();
            if (files != null && files.length > 0) {
                int max = 0;
                File largestDir = null;
                for (File file : files) {
                    // Folders named .thumbnails or Facebook are skipped, ignoring case. Because
                    // max starts at 0 and the test is strict, an empty folder never wins and ties
                    // keep the first folder found. For example, with A holding 5 entries and B
                    // holding 12, B is chosen.
                    if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > max && !file.getName()
                            .equalsIgnoreCase(".thumbnails")
                            && !file.getName()
                            .equalsIgnoreCase("Facebook")) {
                        max = file.listFiles().length;
                        largestDir = file;
                    }
                }
                if (largestDir != null)
                    return largestDir;
                else
                    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            } else
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
    }

    public void onShare(View view) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            // The authority is the package name plus ".fileProvider". getUriForFile throws
            // IllegalArgumentException when the path lies outside the provider's configured paths,
            // and the catch below turns that into a toast.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(imagePath)));
            // Without this grant, the receiving app could not open the content URI.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "My Photo"));
        } catch (Exception e) {
            Log.v("KM", "Error sharing photo");
            Toast.makeText(this, R.string.msg_share_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void onDelete(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.title_confirm_delete))
                .setMessage(getResources().getString(R.string.msg_confirm_delete))
                .setPositiveButton(getResources().getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
                    // Holds only the outcome of deleting the main file, and it is read only inside
                    // onClick.
                    boolean result = false;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(imagePath);
                        result = file.delete();
                        //also check for trim files and remove
                        String pngPath = file.getName().substring(0, file.getName()
                                .lastIndexOf("."));
                        pngPath = pngPath.replace(FileNameConstants.TRIM_MARKER, "");
                        File trimfile1 = new File(file.getParent() + File.separatorChar + pngPath + FileNameConstants.SUFFIX_1 + ".png");
                        File trimfile2 = new File(file.getParent() + File.separatorChar + pngPath + FileNameConstants.SUFFIX_2 + ".png");
                        // Companion files are removed only if they exist, and their delete results
                        // are ignored.
                        if (trimfile1.exists())
                            trimfile1.delete();
                        if (trimfile2.exists())
                            trimfile2.delete();
                        // Only the main file's deletion decides whether the toast appears, and the
                        // screen closes in either case.
                        if (result) {
                            Toast.makeText(AdvancedImageDisplayScreen.this, getResources().getString(R.string.msg_previous_photo_deleted),
                                    Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.msg_no), null);
        builder.show();

    }
}
