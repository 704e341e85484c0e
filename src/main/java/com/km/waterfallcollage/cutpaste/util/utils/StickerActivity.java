/*
 * Loads one photo and lets the user either cut a shape out of it or decorate it with earlier cuts,
 * stickers and text images. When StickerView reports a finished outline through onCutCompleted,
 * cropPhoto decodes just that region of the source file at high resolution, clips it to the
 * outline and shows it in a confirmation dialog. A confirmed cut is cropped again and saved as a
 * PNG by saveCutBitmap. In paste or collage use, earlier cut PNGs are listed as thumbnails, chosen
 * items are laid over the photo, and SaveCollageTask writes the composed bitmap to the gallery as
 * a JPEG and opens the share screen. decodeSampledBitmap keeps the EXIF rotation it finds in a
 * field, and cropPhoto reuses it to map the displayed outline back onto the unrotated file.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import com.ads.client.AdManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.constants.AppConstants;
import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.cutpaste.util.imageloader.ImageDisplayHelper;
import com.km.waterfallcollage.flickr.PhotoLicenseActivity;
import com.km.waterfallcollage.frame.Frame;
import com.km.waterfallcollage.frame.FrameCompositor;
import com.km.waterfallcollage.frame.FrameFactory;
import com.km.waterfallcollage.loader.BitmapLoadTask;
import com.km.waterfallcollage.loader.ResourceLookup;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.StickerItem;
import com.km.waterfallcollage.util.BitmapLoader;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.ScaledBitmapDecoder;
import com.km.waterfallcollage.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Acts as its own click, brush and StickerView callback receiver, so touches on the view and on
 * the toolbar all end up in methods of this class.
 */
public class StickerActivity extends Activity implements
        OnClickListener, BrushListener,
        StickerView.Callback {

    /**
     * Panel holding the thumbnails of earlier cuts. The paste button, a thumbnail click, the save
     * button and updateLabels all change its visibility and keep pasteListVisible in step.
     */
    RelativeLayout pasteListLayout;
    LinearLayout bottomBar;
    private StickerView stickerView;
    private TextView saveButton;
    /**
     * Result of the latest cropPhoto call, shown as the preview in the confirmation dialog. Each
     * dialog button recycles it and sets it to null before doing anything else.
     */
    private Bitmap croppedBitmap;
    /**
     * Display size read once in initViews. scalePoints uses it to work out the margins around the
     * displayed photo.
     */
    private Point screenSize;

    /**
     * cropPhoto sets this to 1 when a region was decoded and clipped, and to 0 when the mapped
     * area is empty. The confirmation dialog is shown only while it is non-zero.
     */
    private int cropState;
    /**
     * Keeps the confirmation dialog from being shown a second time. The cancel button clears it,
     * and so does a confirmed save.
     */
    private boolean confirmShown;
    /**
     * Shape read by buildCutPath. Being static, it is shared by every instance of the activity,
     * and it is separate from the mode set on stickerView in initViews.
     */
    public static CutMode cutMode = CutMode.FREE_FORM;
    /**
     * False while a cut is being saved; AdvancedImageDisplayScreen waits for it before editing.
     */
    public static boolean isCutDone = true;

    /**
     * Source file path taken from the url extra. loadPhoto decodes it for display, and cropPhoto
     * reads it again at full size for each cut.
     */
    private String photoUrl;
    private TextView pasteButton;
    private LinearLayout categoryContainer;
    private RelativeLayout infoLayout;
    private TextView infoText;
    /**
     * Mirrors whether pasteListLayout is visible. It starts false, so the first updateLabels call
     * in paste mode shows the list.
     */
    private boolean pasteListVisible = false;
    private TextView addStickersButton;
    private TextView addTextButton;

    public ImageDisplayHelper imageLoader;

    /**
     * Item picked in onItemTouched, removed from stickerView if the user answers yes in the delete
     * dialog.
     */
    private Object pendingSticker;
    private LinearLayout savePasteLayout;

    private ProgressDialog savingDialog;
    /**
     * Output of saveCutBitmap: the PNG path in cut mode, null when that PNG could not be written,
     * and an empty string otherwise. Both confirm paths read it after their saving crop.
     */
    private String savedPath;
    private boolean extraFlag = false;

    /**
     * Taken from the iscut extra. True selects the cut workflow, false the paste workflow.
     */
    private boolean isCut;

    /**
     * Licence text from the intent. When it is null, onResume hides the licence view and
     * showPhotoLicense does nothing.
     */
    private String license;
    private boolean landscape;
    /**
     * Spinner owned by StickerLoadTask, created in its onPreExecute and dismissed in its
     * onPostExecute.
     */
    private ProgressDialog loadingDialog;
    /**
     * Non-null only while SaveCollageTask runs. Its onPreExecute creates it only when it is null,
     * and its onPostExecute dismisses it and resets it to null.
     */
    public ProgressDialog saveDialog;
    /**
     * JPEG written by saveToGallery. SaveCollageTask hands its path to the share screen only after
     * a successful save.
     */
    private File savedFile;
    /**
     * EXIF rotation in degrees, one of 0, 90, 180 or 270. decodeSampledBitmap sets it, and
     * cropPhoto reads it when mapping the cut back onto the source file.
     */
    private int rotation;
    /**
     * Index into the list from FrameFactory.loadFrames; -1 means the frameindex extra was absent.
     */
    private int frameIndex = 0;
    /**
     * Photo decoded in onCreate or handed to onBitmapLoaded. In paste-photo mode initViews shows
     * it directly instead of calling loadPhoto.
     */
    Bitmap photo;
    /**
     * Request code for the text editor, distinct from the 1001 used for the sticker picker, so
     * onActivityResult can tell the two results apart.
     */
    private final int textRequestCode = 1100;
    private View textureMenu;
    /**
     * Picked at random from AppConstants.textureIds in initViews and passed to the text editor as
     * its starting texture.
     */
    private int textureResId;
    private boolean pastePhoto = false;
    private LinearLayout textureLayout;
    private boolean isCollage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to -1 so a missing extra is told apart from frame 0.
        frameIndex = intent.getIntExtra("frameindex", -1);
        pastePhoto = intent.getBooleanExtra("paste_photo", false);
        String url = getIntent().getStringExtra("url");
        license = getIntent().getStringExtra("license");
        landscape = getIntent().getBooleanExtra("isLandscape", false);
        isCollage = intent.getBooleanExtra("iscollage", false);


        // A photo is prepared here only when a frame index or a url was supplied. Otherwise the
        // views are built by the cut-mode check further down, or not at all.
        if (frameIndex != -1 || url != null) {

            if (photo == null) {

                Frame mFrame = null;
                if (url != null) {
                    url = "file://" + url;
                    mFrame = FrameFactory.createFrame(this, 480, 800, url, false);
                } else {
                    // The frame is chosen by position in the list that loadFrames returns.
                    mFrame = FrameFactory.loadFrames(this, 1).get(frameIndex);
                }
                if (mFrame.getImageUrl().contains("drawable://")) {

                    photo = FrameCompositor.decodeSampledBitmap(this, ResourceLookup.resourceIdForUri(mFrame.getImageUrl()));

                    // Landscape is requested only for collage or paste-photo use with a photo
                    // wider than tall; every other case stays portrait. The orientation is set
                    // before initViews inflates the layout.
                    if ((isCollage || pastePhoto) && (photo.getWidth() > photo.getHeight())) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    initViews();

                } else {
                    ImageLoader imageLoader = ImageLoader.getInstance();

                    // A cached copy is decoded synchronously at the screen's pixel size, so the
                    // views can be built straight away.
                    if (imageLoader.getDiskCache().get(mFrame.getImageUrl()).exists()) {
                        String imgFilePath = imageLoader.getDiskCache().get(mFrame.getImageUrl()).getAbsolutePath();

                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        photo = BitmapLoader.loadBitmap(this, metrics.widthPixels, metrics.heightPixels, false, null, imgFilePath);

                        if ((isCollage || pastePhoto) && (photo.getWidth() > photo.getHeight())) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        initViews();
                    } else {
                        // With nothing cached, the bitmap size is not known yet, so the
                        // orientation follows the isLandscape extra instead of the photo's shape.
                        if ((isCollage || pastePhoto) && landscape) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        } else {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        // The image is fetched in the background with the activity passed in as
                        // receiver, and onBitmapLoaded builds the views once the bitmap arrives.
                        new BitmapLoadTask(this, mFrame.getImageUrl(), this, false).execute();
                        // The layout is inflated now so the findViewById calls below and in
                        // onResume have views to find while the image is still loading.
                        setContentView(R.layout.activity_sticker_cp);
                    }
                }
            }
        }

        isCut = intent.getBooleanExtra("iscut", false);
        // Cut mode needs the views even when no frame or url set them up. The null check keeps
        // initViews from running twice.
        if (isCut && stickerView == null) initViews();
        if (AdManager.isInterstitialReady(getApplication())) {
            AdManager.showInterstitial();
        }

        // Cut mode has no paste step, so the paste button and the temp view are hidden.
        if (isCut) {
            findViewById(R.id.imageButtonIcPaste).setVisibility(View.GONE);
            findViewById(R.id.temp).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Nothing to show when no licence was passed in, so the licence view is removed from the
        // layout.
        if (license == null) {
            findViewById(R.id.licenseView).setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        if (AdManager.isInterstitialReady(getApplication())) {
            AdManager.showInterstitial();
        }
        super.onBackPressed();
    }


    @SuppressWarnings("deprecation")
    private void loadPhoto(String photoUrl) {
        // Decodes photoUrl off the main thread behind a spinner. A null result shows an error
        // toast and closes the activity, so the editor never stays open without a photo.
        AsyncTask<String, Object, Bitmap> task = new AsyncTask<String, Object, Bitmap>() {

            ProgressDialog progressDialog;

            @Override
            protected Bitmap doInBackground(String... params) {
                return decodeInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StickerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(StickerActivity.this.getResources().getString(R.string.msg_loading));
                progressDialog.show();
            }

            protected Bitmap decodeInBackground(String... params) {
                String bitmapPath = params[0];
                try {
                    // decodeSampledBitmap also sets the rotation field as a side effect, here on
                    // the background thread.
                    return decodeSampledBitmap(bitmapPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void showBitmap(Bitmap result) {
                progressDialog.dismiss();
                if (result != null) {
                    stickerView.setPhoto(result);
                    stickerView.invalidate();
                } else {
                    Toast.makeText(StickerActivity.this,
                            R.string.msg_load_photo_error, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        };
        task.execute(photoUrl);
    }

    private void updateLabels() {
        // In cut mode the save and paste controls are hidden and only the cut hint shows. In paste
        // mode the list's visibility is toggled rather than set, so calling this twice leaves it
        // as it was.
        if (isCut) {
            savePasteLayout.setVisibility(View.GONE);
            infoText.setText(getString(R.string.label_screen_1_cut_message));
        } else {
            infoText.setText(getString(R.string.label_screen_1_paste_message));
            pasteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            if (pasteListVisible) {
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;
            } else {
                pasteListLayout.setVisibility(View.VISIBLE);
                pasteListVisible = true;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void loadPasteItems() {
        AsyncTask<String, String, ArrayList<PasteItem>> task
                = new AsyncTask<String, String, ArrayList<PasteItem>>() {

            ProgressDialog progressDialog;

            @Override
            protected ArrayList<PasteItem> doInBackground(String... params) {
                return scanPasteItems(params);
            }

            @Override
            protected void onPostExecute(ArrayList<PasteItem> result) {
                onItemsLoaded(result);
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StickerActivity.this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(StickerActivity.this.getString(R.string.msg_loading_images));
                progressDialog.show();
            }

            protected ArrayList<PasteItem> scanPasteItems(String... params) {
                ArrayList<PasteItem> pasteItems = new ArrayList<PasteItem>();
                File file = new File(EffectBitmaps.cutPhotoPath);
                // A missing folder yields an empty list, so no tiles are added. Only plain files
                // become items; subfolders are skipped.
                if (file.exists()) {
                    File[] images = file.listFiles();
                    for (int i = 0; i < images.length; i++) {
                        File image = images[i];
                        if (image.isFile()) {
                            PasteItem pasteItem = new PasteItem();
                            pasteItem.setLastModified(image.lastModified());
                            pasteItem.setPath(image.getAbsolutePath());
                            pasteItems.add(pasteItem);
                        }
                    }
                }

                // Order comes from LastModifiedComparator, using the modification time stored in
                // each PasteItem.
                Collections.sort(pasteItems, new LastModifiedComparator());
                return pasteItems;
            }

            protected void onItemsLoaded(ArrayList<PasteItem> items) {
                if (items != null) {
                    StickerActivity.this.addPasteItems(items);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                super.onPostExecute(items);
            }
        };
        task.execute();
    }

    private void initViews() {
        // Inflating again replaces any layout set in onCreate, so every view field below points at
        // the fresh hierarchy.
        setContentView(R.layout.activity_sticker_cp);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getResources().getString(R.string.msg_saving_image));
        savingDialog.setCancelable(false);

        Display display = windowManager.getDefaultDisplay();
        // getDisplaySize falls back to the older width and height calls on platforms without
        // Display.getSize.
        screenSize = getDisplaySize(display);

        // Thumbnails in the paste list are loaded at 150 by 150 pixels.
        imageLoader = new ImageDisplayHelper(this, 150, 150);

        stickerView = (StickerView) findViewById(R.id.sticker);
        // The view always starts in free-form cutting; the static cutMode is not consulted here.
        stickerView.setCutMode(CutMode.FREE_FORM);
        textureMenu = findViewById(R.id.textureMenuLayout);
        textureLayout = (LinearLayout) textureMenu.findViewById(R.id.textureLayout);
        bottomBar = (LinearLayout) findViewById(R.id.bottombar);
        savePasteLayout = (LinearLayout) findViewById(R.id.savepastelayout);
        stickerView.setOnActionListener(this);
        saveButton = (TextView) findViewById(R.id.imageButtonIcSave);
        pasteButton = (TextView) findViewById(R.id.imageButtonIcPaste);
        pasteListLayout = (RelativeLayout) findViewById(R.id.layoutPasteList);
        categoryContainer = (LinearLayout) findViewById(R.id.containerCategory);
        infoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
        infoText = (TextView) findViewById(R.id.textViewActivityStickerInfoSticker);
        addStickersButton = (TextView) findViewById(R.id.tv_addStickers);
        addTextButton = (TextView) findViewById(R.id.tv_addtext);
        addTextButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP launches the text editor. Returning true for the earlier events
                // of the gesture keeps the view receiving them until the finger lifts.
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                Intent intent = new Intent(StickerActivity.this, TextArtLibActivity.class);
                intent.putExtra("IS_LIST_ITEM_SELECTED", false);
                intent.putExtra("selectedTextureResId", textureResId);
                startActivityForResult(intent, textRequestCode);

                return false;
            }
        });
        addStickersButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) return true;
                // 1001 marks the sticker picker result handled in onActivityResult.
                startActivityForResult(new Intent(StickerActivity.this, StickerCategoryActivity.class), 1001);

                return false;
            }
        });


        // An empty textureIds array would make Random.nextInt throw, so that constant must hold at
        // least one id.
        textureResId = randomElement(AppConstants.textureIds);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                // photoUrl is stored only here. onCreate kept its url in a local variable and
                // prefixed it for FrameFactory, so the plain path needed by loadPhoto and
                // cropPhoto comes from the extra again.
                photoUrl = intent.getStringExtra("url");
                isCut = intent.getBooleanExtra("iscut", false);
                isCollage = intent.getBooleanExtra("iscollage", false);

                if (isCut) {
                    findViewById(R.id.imageBottomBar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.imageBottomBar).setVisibility(View.VISIBLE);
                }
                // Outside collage mode the view is told whether it cuts or pastes. A paste photo
                // already in memory is shown directly; otherwise loadPhoto decodes the file at
                // photoUrl. Collage mode only reveals the bottom bar.
                if (!isCollage) {
                    stickerView.setMode(isCut);
                    if (pastePhoto) {
                        if (photo != null) {
                            stickerView.setPhoto(photo);
                            stickerView.invalidate();
                        }
                    } else {
                        loadPhoto(photoUrl);
                    }
                } else {
                    bottomBar.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                Toast.makeText(StickerActivity.this,
                        R.string.msg_load_photo_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Both calls run every time the views are built, so the paste list is rescanned on each
        // build.
        updateLabels();
        loadPasteItems();
        if (AdManager.isInterstitialReady(getApplication())) {
            AdManager.showInterstitial();
        }
    }

    /**
     * Returns a uniformly chosen element; an empty array makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public static int randomElement(int[] array) {
        Random rand = new Random();
        return array[rand.nextInt(array.length)];
    }

    /**
     * Decodes the file at a power-of-two sample size fitted to the shorter display side, then
     * turns it upright by its EXIF tag. The angle found is kept in the rotation field for
     * cropPhoto.
     */
    private Bitmap decodeSampledBitmap(String bitmapPath)
            throws FileNotFoundException {

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        File imageFile = new File(bitmapPath);

        Options options = new Options();
        // The first pass reads only the dimensions into options.outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        FileInputStream boundsStream = new FileInputStream(imageFile);
        BitmapFactory.decodeStream(boundsStream,
                null, options);
        StreamUtils.closeQuietly(boundsStream);

        rotation = 0;
        // A file whose EXIF cannot be read is treated as unrotated, leaving rotation at 0.
        // Orientation values other than the three plain rotations also give 0.
        try {
            ExifInterface exif = new ExifInterface(bitmapPath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
        }

        int sample = 1;
        // The target becomes the shorter display side, whichever way the screen is held.
        if (width < height) {
            height = width;
        }
        int halfWidth = options.outWidth;
        int halfHeight = options.outHeight;
        // The sample doubles while both halved sides still reach the target; with && the height is
        // halved only when the width check passed. Example: target 1080 and a 4000 by 3000 photo
        // give halves 2000 and 1500, so sample becomes 2. The next width half is 1000, which is
        // below 1080, so the loop stops and the file decodes at 2000 by 1500.
        while ((halfWidth /= 2) >= height &&
                (halfHeight /= 2) >= height) {
            sample *= 2;
        }
        Options loadOptions = new Options();
        loadOptions.inSampleSize = sample;

        FileInputStream imageStream = new FileInputStream(imageFile);
        Bitmap originBitmap = BitmapFactory.decodeStream(
                imageStream, null, loadOptions);
        StreamUtils.closeQuietly(imageStream);

        // Rotation is applied to the decoded pixels so the displayed photo is upright. The
        // unrotated decode is recycled once the rotated copy exists.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            Bitmap rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(),
                    originBitmap.getHeight(), matrix, true);
            originBitmap.recycle();
            originBitmap = rotatedBitmap;
        }
        return originBitmap;
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    @Override
    public void onCutCompleted(final RectF area, final Path path, List<Point> points) {
        final Path cropPath = new Path();

        if (stickerView.getCutMode() != CutMode.FREE_FORM) {
            points.add(new Point((int) area.left, (int) area.top));
            points.add(new Point((int) area.right, (int) area.bottom));
        }

        // Each point is rewritten in place from screen to bitmap coordinates, so the caller's list
        // is changed.
        scalePoints(points);

        if (stickerView.getCutMode() == CutMode.FREE_FORM) {
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    cropPath.moveTo(points.get(i).x, points.get(i).y);
                } else if (i == (points.size() - 1)) {
                    cropPath.lineTo(points.get(i - 1).x, points.get(i - 1).y);
                } else {
                    int midX = (points.get(i - 1).x + points.get(i).x) / 2;
                    int midY = (points.get(i - 1).y + points.get(i).y) / 2;
                    cropPath.quadTo(points.get(i - 1).x, points.get(i - 1).y,
                            midX, midY);
                }
            }
        } else {
            buildCutPath(new RectF(points.get(0).x, points.get(0).y, points.get(1).x, points.get(1).y));
        }

        try {
            // The dialog and the crop work from the view-space area and path exactly as received;
            // cropPhoto maps them onto the source file itself.
            showConfirmDialog(area, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void onTextureChoose(View view) {
        // INVISIBLE hides the texture menu while keeping its space in the layout.
        if (textureMenu.getVisibility() == View.VISIBLE) {
            textureMenu.setVisibility(View.INVISIBLE);
        } else {
            textureMenu.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(final RectF cropRect, final Path cutPath) throws IOException {
        // The dialog is built now but shown only after the first background crop succeeds. That
        // crop runs with saveResult false, so it produces the preview without writing a file.
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        confirmDialog.setCancelable(false);
        confirmDialog.setContentView(R.layout.layout_dialog_confirmation_cp);

        final ImageView btnDone = (ImageView) confirmDialog.findViewById(R.id.button_done);
        final ImageView btnCancel = (ImageView) confirmDialog.findViewById(R.id.button_close);
        final ImageView imgCropped = (ImageView) confirmDialog.findViewById(R.id.imageView_cropped);
        final ImageView btnGoAdvanced = (ImageView) confirmDialog.findViewById(R.id.button_adavanced);

        final ProgressDialog progressDialog = new ProgressDialog(StickerActivity.this);
        progressDialog.setMessage(StickerActivity.this.getResources().getString(R.string.msg_processing));
        progressDialog.setCancelable(false);

        @SuppressWarnings("deprecation")
        AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {

            @Override
            protected String doInBackground(String... params) {
                return cropInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                showCroppedResult(result);
            }

            @Override
            protected void onPreExecute() {
                // The spinner is shown only if it is not already up.
                if (progressDialog != null && (!progressDialog.isShowing())) {
                    progressDialog.show();
                }
                super.onPreExecute();
            }

            protected String cropInBackground(String... params) {
                try {
                    cropPhoto(cropRect, cutPath, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void showCroppedResult(String result) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // When cropPhoto found no area, cropState is 0 and the dialog stays hidden; the
                // toast from cropPhoto tells the user why.
                if (cropState != 0 && !confirmShown) {
                    confirmDialog.show();
                    confirmShown = true;
                }
                // croppedBitmap is null after a failed crop, which leaves the preview empty.
                imgCropped.setImageBitmap(croppedBitmap);

                // Done runs cropPhoto again with saveResult true, which writes the PNG and sets
                // savedPath, then closes this activity.
                btnDone.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isCutDone = false;
                        // The preview is freed before the region is decoded a second time, because
                        // cropPhoto builds a new bitmap anyway.
                        if (croppedBitmap != null) {
                            croppedBitmap.recycle();
                            croppedBitmap = null;
                        }

                        final ProgressDialog dialog = new ProgressDialog(StickerActivity.this);
                        dialog.setMessage(StickerActivity.this.getResources().getString(R.string.msg_processing));
                        dialog.setCancelable(false);

                        @SuppressWarnings("deprecation")
                        AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {

                            @Override
                            protected String doInBackground(String... params) {
                                return cropInBackground(params);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                finishAfterSave(result);
                            }

                            @Override
                            protected void onPreExecute() {
                                // The confirmation dialog is closed before the processing spinner
                                // appears, so only one of them is on screen.
                                confirmDialog.dismiss();
                                dialog.show();
                            }

                            protected String cropInBackground(String... params) {
                                try {
                                    cropPhoto(cropRect, cutPath, true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            protected void finishAfterSave(String result) {
                                dialog.dismiss();
                                // The flag is raised only here, after the PNG write has finished
                                // in the background; confirmShown is cleared so a later cut can
                                // show its dialog.
                                isCutDone = true;
                                confirmShown = false;
                                if (AdManager.isInterstitialReady(getApplication())) {
                                    AdManager.showInterstitial();
                                }
                                // Hand the saved path back to the caller when it asked for a result
                                if (getIntent().getBooleanExtra("result return", false))
                                    returnResult(savedPath, false);
                                finish();
                            }
                        };
                        task.execute();
                    }
                });
                // Cancel discards the preview and clears the drawn outline on the view, so the
                // user can cut again.
                btnCancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (croppedBitmap != null) {
                            croppedBitmap.recycle();
                            croppedBitmap = null;
                        }
                        stickerView.resetCut();
                        confirmDialog.dismiss();
                        confirmShown = false;
                    }
                });

                // Advanced performs the same saving crop, then either returns the path with
                // openAdvancedEdit true or opens EditActivity on the saved file.
                btnGoAdvanced.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        isCutDone = false;
                        if (croppedBitmap != null) {
                            croppedBitmap.recycle();
                            croppedBitmap = null;
                        }

                        final ProgressDialog dialog = new ProgressDialog(StickerActivity.this);
                        dialog.setMessage(StickerActivity.this.getResources().getString(R.string.msg_processing));
                        dialog.setCancelable(false);

                        @SuppressWarnings("deprecation")
                        AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {

                            @Override
                            protected String doInBackground(String... params) {
                                return cropInBackground(params);
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                finishAfterSave(result);
                            }

                            @Override
                            protected void onPreExecute() {
                                confirmDialog.dismiss();
                                dialog.show();
                            }

                            protected String cropInBackground(String... params) {
                                try {
                                    cropPhoto(cropRect, cutPath, true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            protected void finishAfterSave(String result) {
                                dialog.dismiss();
                                isCutDone = true;
                                // When the caller asked for a result, the choice of advanced
                                // editing travels back in that result instead of starting
                                // EditActivity here.
                                if (getIntent().getBooleanExtra("result return", false))
                                    returnResult(savedPath, true);
                                else {
                                    Intent intent = new Intent(StickerActivity.this, EditActivity.class);
                                    intent.putExtra("editimagepath", savedPath);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        };
                        task.execute();
                    }

                });
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    /**
     * A result is set only when the caller passed the "result return" extra. It carries the saved
     * path and whether advanced editing was chosen, and the following finish delivers it.
     */
    private void returnResult(String path, boolean openAdvancedEdit) {
        if (path != null && path != "") {

            if (getIntent().getBooleanExtra("result return", false)) {
                Intent intent = new Intent();
                intent.putExtra("path", path);
                intent.putExtra("open advance edit", openAdvancedEdit);
                setResult(Activity.RESULT_OK, intent);
            }
        }
    }


    // Maps touch points from screen coordinates into bitmap coordinates
    private void scalePoints(List<Point> points) {
        for (Point p : points) {
            Bitmap bitmap = stickerView.getBitmap();
            float screenWidth = screenSize.x;
            float screenHeight = screenSize.y;
            int imageHeight = bitmap.getHeight();
            int imageWidth = bitmap.getWidth();
            // The photo is taken to be centred with equal margins, so the drawn area spans the
            // screen minus twice the left or top offset. Example: screen width 1080,
            // displayRect.left 40 and a 2000 pixel wide bitmap give cropWidth 1000 and ratio 2, so
            // a touch at x 540 maps to (540 − 40) × 2 = 1000.
            int cropHeight = (int) (screenHeight - stickerView.displayRect.top * 2);
            int cropWidth = (int) (screenWidth - stickerView.displayRect.left * 2);

            float bitmapX = p.x - stickerView.displayRect.left;
            float bitmapY = p.y - stickerView.displayRect.top;

            float widthRatio = 1.0f * imageWidth / cropWidth;
            float heightRatio = 1.0f * imageHeight / cropHeight;
            p.x = (int) (bitmapX * widthRatio);
            p.y = (int) (bitmapY * heightRatio);
        }
    }

    /**
     * Maps the on-screen cut back onto the source file, decodes only that region, rotates it
     * upright and clips it to the outline. The result goes to croppedBitmap and, when saveResult
     * is set, to disk through saveCutBitmap. It runs on background threads, so toasts are posted
     * with runOnUiThread.
     */
    private void cropPhoto(RectF cropRect, Path path, boolean saveResult) throws IOException {
        File file = new File(photoUrl);

        Options options = new Options();
        options.inJustDecodeBounds = true;
        // Reads bounds only; outWidth and outHeight describe the file as stored, before any EXIF
        // rotation.
        BitmapFactory.decodeFile(photoUrl, options);

        // The decoder keeps its own copy of the data, so the stream is closed at once.
        FileInputStream regionStream = new FileInputStream(file);
        BitmapRegionDecoder regionDecoder = BitmapRegionDecoder
                .newInstance(regionStream, false);
        StreamUtils.closeQuietly(regionStream);

        RectF cropRectF = new RectF(cropRect);
        // The rectangle becomes relative to the photo's top-left corner on screen.
        cropRectF.offset(-stickerView.imageRect.left, -stickerView.imageRect.top);

        Path scaledPath = new Path(path);
        // The outline becomes relative to the cut rectangle, matching the top-left of the region
        // that will be decoded.
        scaledPath.offset(-cropRect.left, -cropRect.top);

        // At 90 and 270 degrees the file's width lies along the displayed height, so the scale
        // divides by the displayed height instead. Example: a 4000 pixel wide file shown 1000
        // pixels wide without rotation gives scale 4.
        boolean isRotatedSideWays = (rotation == 270 || rotation == 90);
        float scale = isRotatedSideWays ?
                ((float) options.outWidth) / stickerView.imageRect.height() :
                ((float) options.outWidth) / stickerView.imageRect.width();

        // rotateRect undoes the display rotation so the rectangle lines up with the file's own
        // pixel grid.
        RectF scaledRect = rotateRect(cropRectF, rotation, stickerView.imageRect.width(), stickerView.imageRect.height());

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        RectF finalScaledRect = new RectF();

        matrix.mapRect(finalScaledRect, new RectF(scaledRect));

        Rect finalBoundsRect = new Rect();
        // roundOut widens the float rectangle to whole pixels, then each side is clamped to the
        // file's bounds. Example with scale 4 and no rotation: a rectangle from (100, 50) to (300,
        // 250) maps to (400, 200) to (1200, 1000).
        finalScaledRect.roundOut(finalBoundsRect);
        finalBoundsRect.set(finalBoundsRect.left > 0 ? finalBoundsRect.left : 0,
                finalBoundsRect.top > 0 ? finalBoundsRect.top : 0,
                finalBoundsRect.right <= options.outWidth ? finalBoundsRect.right : options.outWidth,
                finalBoundsRect.bottom <= options.outHeight ? finalBoundsRect.bottom : options.outHeight);

        // An area that clamps down to zero width or height skips decoding, clears the preview and
        // reports the cut as too small.
        if (finalBoundsRect.width() > 0 && finalBoundsRect.height() > 0) {
            options.inJustDecodeBounds = false;
            float scaleDown = 1.0f;
            // Files 2000 pixels or more on either side decode the region at half size, and
            // scaleDown carries that halving into the path scale so the outline still fits. In the
            // example above, the 800 by 800 region decodes at 400 by 400 and the path is scaled by
            // 4 / 2 = 2.
            if (options.outWidth >= 2000 || options.outHeight >= 2000) {
                options.inSampleSize = 2;
                scaleDown = 2;
            }
            Bitmap myBitmap = regionDecoder.decodeRegion(finalBoundsRect, options);
            matrix.reset();
            // The region is rotated by the EXIF angle so it matches what was shown on screen
            // before clipping.
            matrix.postRotate(rotation);

            if (myBitmap != null && myBitmap.getWidth() > 0
                    && myBitmap.getHeight() > 0) {
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0,
                        myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

                // ARGB_4444 keeps an alpha channel, so pixels outside the clip stay transparent in
                // the saved PNG.
                Bitmap output = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap
                        .getHeight(), Bitmap.Config.ARGB_4444);

                Matrix scaleMatrix = new Matrix();
                scaleMatrix.setScale(scale / scaleDown, scale / scaleDown);
                scaledPath.transform(scaleMatrix);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint();
                canvas.save();
                // Only pixels inside the scaled outline are drawn; save and restore keep the clip
                // from outlasting this draw.
                canvas.clipPath(scaledPath);
                canvas.drawBitmap(myBitmap, 0, 0, paint);
                canvas.restore();
                // Marks a successful crop, which lets the confirmation dialog appear.
                cropState = 1;
                croppedBitmap = output;

                // This method runs on a background thread, so the result toast has to be posted
                // to the UI thread. savedPath is null when the PNG could not be written.
                if (saveResult) {
                    saveCutBitmap(output);
                    final boolean saved = savedPath != null;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(StickerActivity.this, saved ? R.string.msg_cut_photo_save_success
                                    : R.string.save_warning, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        } else {
            croppedBitmap = null;
            cropState = 0;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(StickerActivity.this, R.string.msg_too_small_area_error,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        // Both branches reach this call, which releases the decoder's native memory after each
        // crop.
        regionDecoder.recycle();
    }


    /**
     * Writes bmp as a PNG named by timestampFileName under external storage plus the image_path
     * string, creating any missing folders. The quality argument 90 has no effect on PNG output.
     */
    private File saveBitmapToFile(Bitmap bmp) throws FileNotFoundException {
        String path = Environment.getExternalStorageDirectory().toString()
                + getString(R.string.image_path) + timestampFileName();
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(file);

        // A recycled bitmap cannot be compressed, so null is returned instead of a file.
        if (bmp.isRecycled()) {
            return null;
        } else {

            bmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
        }

        try {
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Produces fourteen digits of local time to the second followed by .png. Two calls within the
     * same second give the same name.
     */
    public static String timestampFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date())
                + ".png";
    }

    /**
     * In cut mode the PNG goes into cutPhotoPath with a millisecond name, where loadPasteItems
     * will find it, and savedPath is null if it cannot be written. Outside cut mode savedPath
     * stays empty.
     */
    private void saveCutBitmap(Bitmap bmp) {
        savedPath = "";
        if (isCut) {
            savedPath = EffectBitmaps.cutPhotoPath;
            new File(savedPath).mkdirs();

            // The millisecond name gives each cut its own file in the shared folder.
            savedPath = savedPath + File.separator + System.currentTimeMillis() + ".png";
            Uri fileUri = Uri.fromFile(new File(savedPath));

            if (fileUri != null) {
                OutputStream imageOut = null;
                try {
                    imageOut = getContentResolver().openOutputStream(fileUri);
                    // A null stream or a failed compress both leave savedPath null, which the
                    // toast in cropPhoto reports as a warning.
                    if (imageOut == null || !bmp.compress(Bitmap.CompressFormat.PNG, 100, imageOut)) {
                        savedPath = null;
                    }
                } catch (IOException e) {
                    Log.e("TAG", "Cannot open file: " + fileUri, e);
                    savedPath = null;
                } finally {
                    StreamUtils.closeQuietly(imageOut);
                }
            }
        } else {
            try {
                // Outside cut mode the file is still written, but its path does not reach
                // savedPath.
                saveBitmapToFile(bmp);
            } catch (FileNotFoundException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Done finishes after an optional interstitial. Paste toggles the thumbnail list and keeps
        // pasteListVisible in step.
        switch (v.getId()) {

            case R.id.imageButtonIcDone:
                if (AdManager.isInterstitialReady(getApplication())) {
                    AdManager.showInterstitial();
                }
                finish();
                break;

            case R.id.imageButtonIcPaste:
                if (pasteListLayout.getVisibility() == View.VISIBLE) {
                    pasteListLayout.setVisibility(View.GONE);
                    pasteListVisible = false;
                } else {
                    pasteListLayout.setVisibility(View.VISIBLE);
                    pasteListVisible = true;
                }
                break;


            case R.id.imageButtonIcSave:
                // Save first hides the paste list, then runs SaveCollageTask only when stickerView
                // holds at least one item; otherwise a toast asks the user to add a sticker.
                pasteListLayout.setVisibility(View.GONE);
                pasteListVisible = false;

                if (isCollage) {
                    if (stickerView.hasItems()) {
                        new SaveCollageTask().execute();
                    } else {
                        Toast.makeText(this, getString(R.string.msg_pls_add_sticker), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (stickerView.hasItems()) {
                        new SaveCollageTask().execute();
                    } else {
                        Toast.makeText(this, getString(R.string.msg_pls_add_sticker), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.imageButtonActivityStickerCloseNotification:
                // Closing the hint keeps its space in the layout.
                infoLayout.setVisibility(View.INVISIBLE);
                break;


            default:

                break;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named waterfalls plus the current time in
     * milliseconds, then registers it with MediaStore. Any exception from the stream, the
     * compression or the insert returns false.
     */
    private boolean saveToGallery(Bitmap mBitmap) {
        File myDir = getSaveDirectory();

        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        long n = System.currentTimeMillis();
        String fname = "waterfalls" + n + ".jpg";
        savedFile = new File(myDir, fname);
        // The content URI built from the package's .fileProvider authority is used only for the
        // notifyChange call after the insert.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", savedFile);

        // try-with-resources closes the stream on every path, including failures.
        try (FileOutputStream out = new FileOutputStream(savedFile)) {
            mBitmap.compress(CompressFormat.JPEG, 100, out);
            out.flush();
            ContentValues values = new ContentValues();
            values.put(MediaColumns.DATA, savedFile.getPath());
            // DATE_TAKEN is filled from the file's modification time, read just after writing.
            values.put(Images.Media.DATE_TAKEN, savedFile.lastModified());
            getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            getContentResolver().notifyChange(fileUri, null);

            return true;
        } catch (Exception e) {
            Log.v("ACME", "Error saving collage", e);
            return false;
        }
    }

    /**
     * Picks DCIM/Camera when it exists. Otherwise it takes the DCIM subfolder holding the most
     * entries, skipping .thumbnails and one other named folder, and failing that the public
     * Pictures folder. Example: subfolders A with 3 entries and B with 10 give B; the strict >
     * keeps the first folder found when counts tie.
     */
    public File getSaveDirectory() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camera = new File(root, "Camera");
        if (camera.exists() && camera.isDirectory()) {
            return camera;
        }

        File dir = null;
        int fileCount = 0;
        File filesDir[] = root.listFiles();
        if (filesDir != null && filesDir.length > 0) {
            for (File file : filesDir) {
                if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > fileCount && !file.getName().equalsIgnoreCase(".thumbnails") && !file.getName().equalsIgnoreCase("Facebook")) {
                    fileCount = file.listFiles().length;
                    dir = file;
                }
            }
        }

        if (dir != null) return dir;

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Builds one tile per item, with its id set to the item's index and its tag to the item's file
     * path, which the click handler reads back.
     */
    private void addPasteItems(ArrayList<PasteItem> itemsArr) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < itemsArr.size(); i++) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.layout_paste_item_cp, null);
            layout.setId(i);
            layout.setTag(itemsArr.get(i).getPath());
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    pasteListLayout.setVisibility(View.GONE);
                    pasteListVisible = false;
                    // A click hides the list, decodes the file scaled against half the view size,
                    // and adds it as a non-editable ImageOverlay.
                    String pasteFile = (String) v.getTag();

                    if (!TextUtils.isEmpty(pasteFile)) {
                        Bitmap bitmap = ScaledBitmapDecoder.decodeScaled(StickerActivity.this, pasteFile, stickerView.getWidth() / 2, stickerView.getHeight() / 2);
                        Resources resources = StickerActivity.this
                                .getResources();
                        ImageOverlay pasteOverlay = new ImageOverlay(
                                bitmap, resources);
                        pasteOverlay.setEditable(false);
                        stickerView.addItem(pasteOverlay);

                        // The rectangle centres the bitmap on the view. Example: a 1000 by 1600
                        // view and a 400 by 300 bitmap give left 300, top 650, right 700 and
                        // bottom 950.
                        RectF rectF = new RectF(stickerView.getWidth() / 2
                                - bitmap.getWidth() / 2,
                                stickerView.getHeight() / 2
                                        - bitmap.getHeight() / 2,
                                stickerView.getWidth() / 2
                                        + bitmap.getWidth() / 2,
                                stickerView.getHeight() / 2
                                        + bitmap.getHeight() / 2);
                        stickerView
                                .placeItem(StickerActivity.this, rectF);
                        stickerView.invalidate();
                    }
                }
            });
            ImageView imageView = (ImageView) layout
                    .findViewById(R.id.imageViewCategoryIcon);
            // The thumbnail loads through the 150 by 150 helper created in initViews.
            imageLoader.displayImage(itemsArr.get(i).getPath(), imageView);
            categoryContainer.addView(layout);
        }
    }

    @Override
    protected void onDestroy() {
        // imageLoader is null when initViews never ran, for example while a frame image was still
        // loading.
        if (imageLoader != null) {
            imageLoader.clear();
        }
        super.onDestroy();
    }

    /**
     * Builds the outline for the static cutMode inside the given bounds. FREE_FORM matches no
     * branch and yields an empty path.
     */
    private Path buildCutPath(RectF bounds) {
        Path path = new Path();

        Rect cropBounds = new Rect((int) bounds.left, (int) bounds.top,
                (int) bounds.right, (int) bounds.bottom);

        if (cutMode == CutMode.HEART) {
            int width = cropBounds.width();
            int height = cropBounds.height();

            // The heart is drawn on a 130 by 120 design grid stretched to the bounds. Example:
            // bounds of 260 by 240 give ratios 2 and 2, so the start point (65, 20) lands 130
            // across and 40 down from the top-left.
            float ratioX = (float) width / 130;
            float ratioY = (float) height / 120;

            final float point1X = ratioX * 65;
            final float point1Y = ratioY * 20;

            final float point2X = ratioX * 65;
            final float point2Y = ratioY * 17;

            final float point3X = ratioX * 60;
            final float point3Y = ratioY * 5;

            final float point4X = ratioX * 45;
            final float point4Y = ratioY * 5;

            final float point5X = ratioX * 0;
            final float point5Y = ratioY * 42.5f;

            final float point6X = ratioX * 0;
            final float point6Y = ratioY * 80;

            final float point7X = ratioX * 20;
            final float point7Y = ratioY * 102;

            final float point8X = ratioX * 65;
            final float point8Y = ratioY * 120;

            final float point9X = ratioX * 110;
            final float point9Y = ratioY * 102;

            final float point10X = ratioX * 130;
            final float point10Y = ratioY * 80;

            final float point11X = ratioX * 130;
            final float point11Y = ratioY * 42.5f;

            final float point12X = ratioX * 130;
            final float point12Y = ratioY * 5;

            final float point13X = ratioX * 90;
            final float point13Y = ratioY * 5;

            final float point14X = ratioX * 75;
            final float point14Y = ratioY * 5;
            path.moveTo(cropBounds.left + point1X, cropBounds.top + point1Y);
            path.cubicTo(cropBounds.left + point2X, cropBounds.top + point2Y, cropBounds.left + point3X, cropBounds.top + point3Y, cropBounds.left + point4X, cropBounds.top + point4Y);
            path.cubicTo(cropBounds.left + point5X, cropBounds.top + point4Y, cropBounds.left + point5X, cropBounds.top + point5Y, cropBounds.left + point5X, cropBounds.top + point5Y);
            path.cubicTo(cropBounds.left + point6X, cropBounds.top + point6Y, cropBounds.left + point7X, cropBounds.top + point7Y, cropBounds.left + point8X, cropBounds.top + point8Y);
            path.cubicTo(cropBounds.left + point9X, cropBounds.top + point9Y, cropBounds.left + point10X, cropBounds.top + point10Y, cropBounds.left + point11X, cropBounds.top + point11Y);
            path.cubicTo(cropBounds.left + point11X, cropBounds.top + point11Y, cropBounds.left + point12X, cropBounds.top + point12Y, cropBounds.left + point13X, cropBounds.top + point13Y);
            path.cubicTo(cropBounds.left + point14X, cropBounds.top + point14Y, cropBounds.left + point2X, cropBounds.top + point2Y, cropBounds.left + point1X, cropBounds.top + point1Y);
            path.close();
        } else if (cutMode == CutMode.STAR) {
            int cropWidth = cropBounds.width();
            int cropHeight = cropBounds.height();
            // The star's size comes from the shorter side, and its top point sits at the centre of
            // the top edge.
            int radius = Math.min(cropWidth, cropHeight);
            double c1 = (radius / Math.cos(Math.toRadians(18)));
            double c2 = c1
                    / (Math.cos(Math.toRadians(72)) + 2 + Math.cos(Math
                    .toRadians(72)));

            double sl = Math.tan(Math.toRadians(18)) * radius;
            double sw = c2 * Math.cos(Math.toRadians(72));
            double sh = c2 * Math.sin(Math.toRadians(72));
            int orx = cropBounds.left + cropWidth / 2;
            int ory = cropBounds.top;
            // The lines run from the apex to the lower right, the left arm, the right arm, the
            // lower left and back to the apex, which draws a pentagram in one stroke.
            path.moveTo(orx, ory);
            path.lineTo((int) (orx + sl), (int) (ory + radius));
            path.lineTo((int) (orx - sw - sh), (int) (ory + sh));
            path.lineTo((int) (sw + orx + sh), (int) (ory + sh));
            path.lineTo((int) (orx - sl), (int) (ory + radius));
            path.lineTo(orx, ory);
            path.close();

        } else if (cutMode == CutMode.CIRCLE) {
            float width = cropBounds.width();
            float height = cropBounds.height();
            // The radius is half the width, so bounds that are not square give a circle sized by
            // the width alone.
            path.addCircle(cropBounds.left + width / 2,
                    cropBounds.top + height / 2, width / 2, Path.Direction.CW);

        } else if (cutMode == CutMode.SQUARE) {
            RectF rectF = new RectF(cropBounds);
            path.addRect(rectF, Path.Direction.CW);
        }
        return path;
    }

    @Override
    public void onItemTouched(Object object, CollageItemTouch.TouchPoint currentTouchPoint) {

        // && binds tighter than ||, so each type check pairs with its own hitTest, and objects of
        // any other type are ignored.
        if (object instanceof StickerItem
                && ((StickerItem) object).hitTest(currentTouchPoint
                .getX(), currentTouchPoint.getY())
                || object instanceof ImageOverlay
                && ((ImageOverlay) object).hitTest(
                currentTouchPoint.getX(),
                currentTouchPoint.getY())
                || object instanceof DecorItem
                && ((DecorItem) object).hitTest(
                currentTouchPoint.getX(), currentTouchPoint
                        .getY())) {

            // The touched item is kept so the yes button can remove it once the dialog is
            // answered.
            pendingSticker = object;

            AlertDialog.Builder builder = new AlertDialog.Builder(StickerActivity.this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.layout_dialog_cp, null, false);
            builder.setView(dialogLayout);

            Button btnYes = (Button) dialogLayout.findViewById(R.id.buttonDialogYes);
            Button btnNo = (Button) dialogLayout.findViewById(R.id.buttonDialogNo);

            final AlertDialog dialog = builder.create();
            dialog.show();

            btnYes.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    stickerView.removeItem(pendingSticker);
                    dialog.dismiss();
                }
            });

            btnNo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onTextureSelected(int color) {
        stickerView.setBackgroundTexture(color);
    }

    /**
     * Maps a rectangle on the displayed, rotated photo of the given width and height back into the
     * unrotated frame. Angles other than 90, 180 and 270 return it unchanged. Example at 180
     * degrees with a 1000 by 800 display: (100, 50, 300, 250) becomes (700, 550, 900, 750).
     */
    private RectF rotateRect(RectF rect, int rotation, int width, int height) {
        if (rotation == 0) {
            return rect;
        } else if (rotation == 90) {
            return new RectF(rect.top, width - rect.right, rect.top + rect.height(), width - rect.right + rect.width());
        } else if (rotation == 180) {
            return new RectF(width - rect.right, height - rect.bottom, width - rect.left, height - rect.top);
        } else if (rotation == 270) {
            return new RectF(height - rect.bottom, rect.left, height - rect.top, rect.right);
        }
        return rect;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            photo = bitmap;
            if (photo.getWidth() > photo.getHeight())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (stickerView == null) initViews();
        } else {
            finish();
        }
    }

    @Override
    public void onBrushSizeChanged(int size) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> stickerList = data.getStringArrayListExtra("StickerpathList");
                if (stickerList != null) {
                    StickerLoadTask task = new StickerLoadTask(stickerList);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else if (requestCode == textRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String url = data.getStringExtra("textimgurl");
                if (url != null) {
                    addStickerFromPath(url);
                }
            }
        }
    }

    /**
     * Decodes at full size on the calling thread; a file that cannot be decoded returns null and
     * nothing is added.
     */
    private void addStickerFromPath(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            StickerItem overlay = new StickerItem(bitmap, getResources());
            stickerView.addItem(overlay);
            // The sticker is centred horizontally and placed a third of the way down. Example: a
            // 900 by 1500 view and a 300 by 300 bitmap give x 300 and y 400.
            int tempDestX = stickerView.getWidth() / 2 - bitmap.getWidth() / 2;
            int tempDestY = stickerView.getHeight() / 3 - bitmap.getHeight() / 3;
            int[] dest = {tempDestX, tempDestY};
            stickerView.placeItemAt(this, true, dest);
            stickerView.invalidate();
        }
    }

    public void showPhotoLicense(View view) {
        if (license != null) {
            Intent intent = new Intent(this, PhotoLicenseActivity.class);
            intent.putExtra("license", license);
            startActivity(intent);
        }
    }

    public void onClickMagnifyingSetting(View view) {
        // toggleMagnifier returns the new state, which picks the on or off message.
        Toast.makeText(this, stickerView.toggleMagnifier() ? R.string.msg_magnifier_on
                : R.string.msg_magnifier_off, Toast.LENGTH_SHORT).show();
    }

    enum CutMode {
        FREE_FORM, SQUARE, CIRCLE, HEART, STAR
    }

    /**
     * Loads the chosen sticker images one by one in the background, adds each to stickerView on
     * the UI thread as it arrives, and redraws once at the end.
     */
    private class StickerLoadTask extends AsyncTask<Void, Bitmap, Void> {

        private ArrayList<String> stickerPaths;

        public StickerLoadTask(ArrayList<String> stickers) {
            this.stickerPaths = stickers;
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(StickerActivity.this);
            loadingDialog.setTitle("Please Wait");
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (int i = 0; i < stickerPaths.size(); i++) {
                // loadImageSync blocks this worker thread. Each result is published on its own,
                // and onProgressUpdate skips null results.
                publishProgress(ImageLoader.getInstance().loadImageSync(stickerPaths.get(i)));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {

            Bitmap bitmap = values[0];
            if (bitmap != null) {
                StickerItem overlay = new StickerItem(bitmap, getResources());
                stickerView.addItem(overlay);
                // Uses the same placement as addStickerFromPath: centred horizontally and a third
                // of the way down.
                int tempDestX = stickerView.getWidth() / 2 - bitmap.getWidth() / 2;
                int tempDestY = stickerView.getHeight() / 3 - bitmap.getHeight() / 3;
                int[] dest = {tempDestX, tempDestY};
                stickerView.placeItemAt(StickerActivity.this, true, dest);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            stickerView.invalidate();
            super.onPostExecute(result);
        }

    }

    /**
     * Takes stickerView's composed bitmap and writes it with saveToGallery off the main thread. On
     * success it opens the share screen with the saved file.
     */
    class SaveCollageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean saveSucceeded = false;

        protected Void doInBackground(Void... params) {
            if (isCollage) {
                Bitmap out = stickerView.getTextureBitmap();
                saveSucceeded = saveToGallery(out);
            } else {
                Bitmap out = stickerView.getTextureBitmap();
                saveSucceeded = saveToGallery(out);
            }
            return null;
        }

        protected void onPreExecute() {
            // A new spinner is made only when none is showing, so a second tap does not stack
            // dialogs.
            if (saveDialog == null) {
                saveDialog = new ProgressDialog(StickerActivity.this);
                saveDialog.setCancelable(false);
                saveDialog.setTitle(getResources().getString(R.string.title_plz_wait));
                saveDialog.setMessage(getResources().getString(R.string.msg_save_in_progress));
                saveDialog.show();
            }
        }

        protected void onPostExecute(Void result) {
            if (saveDialog != null) {
                saveDialog.dismiss();
                saveDialog = null;
            }

            // savedFile is read only after a successful save, then its path goes to ShareActivity.
            if (saveSucceeded) {
                Intent intent = new Intent(StickerActivity.this, ShareActivity.class);
                intent.putExtra("imageUrl", savedFile.getAbsolutePath());
                startActivity(intent);

                Toast.makeText(StickerActivity.this, getString(R.string.save_msg), Toast.LENGTH_LONG).show();
                if (AdManager.isInterstitialReady(getApplication())) {
                    AdManager.showInterstitial();
                }
            } else {
                Toast.makeText(StickerActivity.this, getString(R.string.save_warning), Toast.LENGTH_LONG).show();
            }
        }
    }
}
