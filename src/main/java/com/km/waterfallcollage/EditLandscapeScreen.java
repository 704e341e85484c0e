/*
 * Runs the photo-frame editor screen. It gets a base photo and a frame layout, builds a shape mask
 * over the photo, and lets the user fill frame cells with gallery pictures and add stickers, text
 * art and freehand drawing on a DrawView. Startup runs initViews, which loads the base bitmap
 * either directly or through BitmapLoadTask, whose onBitmapLoaded callback continues the same
 * path; both routes end in FrameCreateTask, which composes the mask in the background and applies
 * it on the UI thread. The static currentFrame, selectedIndex and sourceBitmap are shared between
 * these steps, so a cell must be chosen through onCellSelected before a picked image is placed.
 * Saving captures the DrawView, trims transparent borders, writes a JPEG to a public directory,
 * registers it with the media store and opens the share screen.
 */
package com.km.waterfallcollage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.client.AdManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtConstants;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.constants.AppConstants;
import com.km.waterfallcollage.flickr.PhotoLicenseActivity;
import com.km.waterfallcollage.frame.Frame;
import com.km.waterfallcollage.frame.FrameCompositor;
import com.km.waterfallcollage.frame.FrameFactory;
import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.listener.ColorListener;
import com.km.waterfallcollage.listener.EditorHost;
import com.km.waterfallcollage.loader.BitmapLoadTask;
import com.km.waterfallcollage.loader.ResourceLookup;
import com.km.waterfallcollage.textoverimageview.DrawView;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.AddTextDialog;
import com.km.waterfallcollage.util.AppPreferences;
import com.km.waterfallcollage.util.BrushPicker;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.ScaledBitmapDecoder;
import com.km.waterfallcollage.util.StickerItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class EditLandscapeScreen extends Activity implements
        View.OnClickListener, ColorListener, BrushListener, EditorHost,
        DrawView.ItemListener, DrawView.PhotoListener {

    /**
     * Request code for the text art screen; onActivityResult reads the image path that screen
     * returns under textimgurl and adds it as a sticker layer.
     */
    private final int textRequestCode = 1100;

    /**
     * Filled from the result with request code 0 and read by AddStickersTask on its worker thread;
     * when it is null, that task adds nothing and still reports success.
     */
    private ArrayList<String> stickerPaths;
    private DrawView drawView;
    private TextView drawOnImageView;
    private TextView addStickersView;

    private Point screenSize;
    /**
     * Picked at random once in initViews and passed to every text art launch, so one session keeps
     * the same texture.
     */
    private int textureResId;

    private int drawColor = Color.WHITE;
    /**
     * Read from AppPreferences in initViews and written back by onBrushSizeChanged, so the size
     * carries over to the next time the screen opens.
     */
    protected int brushSize;

    private TextView saveView;
    /**
     * Created once in onCreate and not cancelable; SaveCollageTask shows it before the background
     * write and dismisses it afterwards.
     */
    private ProgressDialog savingDialog;

    private TextView addTextView;

    /**
     * Only AddStickersTask creates and dismisses this dialog.
     */
    private ProgressDialog frameDialog = null;
    /**
     * The base photo under the frame mask; FrameCreateTask reads its width and height to size the
     * mask, and onDestroy recycles it.
     */
    Bitmap sourceBitmap;
    private int selectedIndex;

    private TextView shapeSelectionText;
    private View shapeSelectionLayout;
    /**
     * Drawable used as the cell mask shape; the four shape handlers change it and rebuild the
     * frame.
     */
    private int shapeResId;

    /**
     * Null when the intent has no license extra, in which case onCreate hides licenseView and
     * showPhotoLicense does nothing.
     */
    private String license;

    /**
     * Shown by LoadStickerPathsTask while sticker images are fetched, and dismissed when the last
     * one has been published.
     */
    private ProgressDialog loadingDialog;
    /**
     * Chooses which frame list FrameFactory.loadFrames reads, 2 for collage frames and 1
     * otherwise; it is also passed to createFrame and to the gallery.
     */
    private boolean isCollage;
    /**
     * Position in the chosen frame list, or -1 when no list frame is used and the frame is built
     * from the loaded photo's size.
     */
    private int frameIndex = 0;
    /**
     * Static; each instance sets it in initViews from frameindex, or for -1 from the loaded photo
     * in onBitmapLoaded.
     */
    public static Frame currentFrame;
    /**
     * Never reassigned in this class, so setAddPhotoButton always receives 0.
     */
    private int frameStyle = 0;
    /**
     * Set by writeImageFile on the worker thread and read in onPostExecute to pass the saved path
     * to the share screen.
     */
    private File savedFile;
    String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_land_screen);
        // Circle is the starting mask shape, so onCircleClick does nothing until another shape has
        // been picked.
        shapeResId = R.drawable.circle;

        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getResources().getString(R.string.msg_saving_image));
        savingDialog.setCancelable(false);

        shapeSelectionLayout = findViewById(R.id.layoutShapeselection);
        shapeSelectionText = (TextView) findViewById(R.id.txtView_shapeSelection);
        // Turns off freehand drawing first, then toggles the shape panel between shown and gone.
        shapeSelectionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawView.setFreeHandDrawMode(false);
                if (shapeSelectionLayout.isShown()) {
                    shapeSelectionLayout.setVisibility(View.GONE);
                } else {
                    shapeSelectionLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        addTextDialog = new AddTextDialog(this);

        Intent i = getIntent();
        isCollage = i.getBooleanExtra("isCollage", false);

        license = i.getStringExtra("license");

        url = i.getStringExtra("url");

        // Without a license extra there is nothing for showPhotoLicense to show, so its view is
        // hidden.
        if (license == null){

                findViewById(R.id.licenseView).setVisibility(View.GONE);

        }

        // initViews must run after isCollage and url are read, because it uses both to choose and
        // load the frame.
        initViews();
        // An interstitial is shown on entry only when one is already loaded; this screen does not
        // request one.
        if (AdManager.isInterstitialReady(this.getApplication())) {
            AdManager.showInterstitial();
        }
    }

    @Override
    public void onBackPressed() {
        // Same interstitial check as in onCreate, made before the normal back handling finishes
        // the activity.
        if (AdManager.isInterstitialReady(this.getApplication())) {
            AdManager.showInterstitial();
        }
        super.onBackPressed();
    }

    /**
     * Uses Display.getSize where the method exists and falls back to the older getWidth and
     * getHeight when it is missing at run time.
     */
    @Deprecated
    @SuppressLint("NewApi")
    private static Point getScreenSize(Display d) {
        Point p = new Point();
        try {
            d.getSize(p);
        } catch (NoSuchMethodError e) {
            p.x = d.getWidth();
            p.y = d.getHeight();
        }
        return p;
    }

    /**
     * Returns one element chosen uniformly with a fresh Random; an empty array makes nextInt throw
     * IllegalArgumentException.
     */
    public static int pickRandom(final int[] array) {
        Random rand = new Random();
        int n = rand.nextInt(array.length);
        return array[n];
    }

    /**
     * Wires the DrawView and buttons, then loads the base photo by one of three routes: a drawable
     * frame image, a disk-cached frame image, or an asynchronous load that ends in onBitmapLoaded.
     * The first two routes start FrameCreateTask at once.
     */
    private void initViews() {
        drawView = (DrawView) findViewById(R.id.drawView);

        screenSize = getScreenSize(((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay());
        drawView.setFreeHandDrawMode(false);
        drawView.setOnTapListener(this);
        // Stores the preference value in the field as it is passed to the view, so the brush
        // picker later opens with the same size.
        drawView.setBrushSize(brushSize = AppPreferences.getBrushSize(this));
        drawView.setDrawColor(Color.parseColor("#FFFFFF"));
        drawView.setOnButtonClickListener(this);

        addTextView = (TextView) findViewById(R.id.tv_addtext);
        drawOnImageView = (TextView) findViewById(R.id.tv_drawonimage);
        addStickersView = (TextView) findViewById(R.id.tv_addStickers);
        textureResId = pickRandom(AppConstants.textureIds);

        saveView = (TextView) findViewById(R.id.tv_save);

        addTextView.setOnClickListener(this);
        drawOnImageView.setOnClickListener(this);
        saveView.setOnClickListener(this);

        saveView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        saveView.setTextColor(getResources().getColor(
                                R.color.white));
                        break;

                    case MotionEvent.ACTION_UP:
                        saveView.setTextColor(getResources().getColor(
                                R.color.white));
                        break;

                }
                return false;
            }
        });

        // Opens the sticker category screen with request code 1001; its result arrives as a path
        // list that LoadStickerPathsTask loads.
        addStickersView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                drawView.setFreeHandDrawMode(false);
                startActivityForResult(new Intent(EditLandscapeScreen.this,
                                StickerCategoryActivity.class),
                        1001);

            }

        });

        // A missing extra gives -1, the case where the frame is built from the photo.
        frameIndex = getIntent().getIntExtra("frameindex", -1);

        // Only loads when no base photo is held yet.
        if (sourceBitmap == null) {

            // Loads the list frame into the static currentFrame before its image URL is checked
            // below.
            if (frameIndex >= 0) {
                if (isCollage) {

                    currentFrame = FrameFactory.loadFrames(this, 2).get(frameIndex);

                } else {

                    currentFrame = FrameFactory.loadFrames(this, 1).get(frameIndex);
                }
            }

            if (frameIndex >= 0 && currentFrame.getImageUrl().contains("drawable://")) {

                sourceBitmap = FrameCompositor.decodeSampledBitmap(this, ResourceLookup
                        .resourceIdForUri(currentFrame.getImageUrl()));

                // loadBitmapResource with false turns off density scaling, so the add-photo button
                // is decoded at its stored size.
                Bitmap addPhotobitmap = loadBitmapResource(R.drawable.btn_addphoto, false);
                // The index is passed as the task parameter, but buildFrame reads the frameIndex
                // field directly.
                new FrameCreateTask().execute(frameIndex);
                drawView.setAddPhotoButton(frameStyle, addPhotobitmap, screenSize);
            } else {

                ImageLoader instance = ImageLoader.getInstance();

                // When a file exists at the path the ImageLoader instance gives for this frame's uriList
                // entry, it is decoded at full resolution (inSampleSize 1). Otherwise the image is
                // loaded asynchronously and arrives in onBitmapLoaded.
                if (frameIndex != -1 && instance.getDiskCache().get(FrameFactory.uriList.get(frameIndex)).exists()) {
                    String filePath = instance.getDiskCache().get(FrameFactory.uriList.get(frameIndex)).getAbsolutePath();


                    BitmapFactory.Options bitmapSampling = new BitmapFactory.Options();
                    bitmapSampling.inSampleSize = 1;

                    sourceBitmap = BitmapFactory.decodeFile(filePath, bitmapSampling);

                    Bitmap addPhotobitmap = loadBitmapResource(R.drawable.btn_addphoto, false);

                    new FrameCreateTask().execute(frameIndex);
                    drawView.setAddPhotoButton(frameStyle, addPhotobitmap, screenSize);

                } else {
                    // A local file path from the intent takes priority over the frame's own image
                    // URL.
                    if (url != null) {

                        new BitmapLoadTask(this, "file://" + url, this, false).execute();

                    } else {
                        new BitmapLoadTask(this, currentFrame.getImageUrl(), this, false).execute();


                    }
                }
            }
        }
    }

    /**
     * Dispatches on request code: 0 takes a sticker list, 1 a gallery pick for the selected cell,
     * 1001 sticker category paths and textRequestCode a rendered text image. The handlers for 1
     * and 1001 return early when no path list or path comes back, and the text image is skipped
     * when its path is null.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 0:

                // The list is kept in the field so AddStickersTask can read it on its worker
                // thread.
                stickerPaths = (ArrayList<String>) data.getSerializableExtra("list");
                new AddStickersTask().execute();

                break;

            case 1:

                if (resultCode == Activity.RESULT_OK
                        && data != null) {
                    final String path = data.getStringExtra("path");

                    if (path == null) {
                        return;
                    }
                    // Placement decodes the file, so it runs in the background behind a
                    // non-cancelable dialog; any exception counts as a failed load.
                    new AsyncTask<String, Void, Boolean>() {
                        ProgressDialog progressDialog;

                        protected void onPreExecute() {
                            progressDialog = new ProgressDialog(EditLandscapeScreen.this);
                            progressDialog.setMessage(getResources().getString(R.string.msg_loading_pic));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }

                        protected Boolean doInBackground(String... path1) {
                            try {
                                return placeImageInFrame(path1[0],
                                        currentFrame);
                            } catch (Exception e) {
                                return false;
                            }
                        }

                        protected void onPostExecute(Boolean success) {
                            progressDialog.dismiss();
                            // Redrawn in both outcomes, so any cell change made by
                            // placeImageInFrame shows at once.
                            drawView.invalidate();
                            if (!success) {
                                Toast.makeText(EditLandscapeScreen.this, getString(R.string.image_cannot_loaded), Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                // After a successful placement the shape selection label is
                                // hidden.
                                shapeSelectionText.setVisibility(View.GONE);
                            }

                        }
                    }.execute(path);
                }
                break;

            case 1001:

                if (resultCode == Activity.RESULT_OK) {

                    final ArrayList<String> paths = data.getStringArrayListExtra("StickerpathList");

                    if (paths == null) {
                        return;
                    }

                    // Runs on the thread pool executor, so it is not queued behind other
                    // AsyncTasks on the default serial executor.
                    new LoadStickerPathsTask(paths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
                break;

            case textRequestCode:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String filePath = data.getStringExtra("textimgurl");
                    if (filePath != null) {
                        addBitmapLayer(filePath);
                    }
                }
                break;

        }

    }

    /**
     * Adds the decoded image as a StickerItem centered across the view, with the point a third
     * down the image placed a third down the view. For a 900x1200 view and a 300x150 image, x is
     * 450 - 150 = 300 and y is 400 - 50 = 350. A file that cannot be decoded adds nothing.
     */
    private void addBitmapLayer(String filePath) {

        Bitmap reqBitmap = BitmapFactory.decodeFile(filePath);

        if (reqBitmap != null) {

            StickerItem sticker = new StickerItem(reqBitmap, getResources());
            drawView.addImage(sticker);

            int stickerX = (drawView.getWidth() / 2)
                    - (reqBitmap.getWidth() / 2);
            int stickerY = (drawView.getHeight() / 3)
                    - (reqBitmap.getHeight() / 3);

            int[] location = {stickerX, stickerY};

            drawView.placeImage(this, true, location);

            drawView.invalidate();
        }

    }

    /**
     * Runs from doInBackground, so the changes to drawView are posted to the UI thread. selectedIndex
     * comes from onCellSelected and is one-based, which is why every frame lookup subtracts 1.
     * Returns false only when the picked file cannot be decoded.
     */
    private boolean placeImageInFrame(String filepath, Frame frame) {
        Bitmap reqBitmap;

        // One factor, taken from the widths, scales both axes, so the slot keeps its proportions.
        // For example, frameRect 1000 wide over a frame 2000 wide gives 0.5, and a 200x100 slot
        // centered at (400,300) becomes (150,125,250,175).
        float ratio = (float) drawView.frameRect.width() / frame.getWidth();

        // The rect is rebuilt around its scaled center, which gives the same edges as scaling each
        // original edge by ratio.
        float x = frame.getRects().get(selectedIndex - 1).centerX() * ratio;
        float y = frame.getRects().get(selectedIndex - 1).centerY() * ratio;
        float w = frame.getRects().get(selectedIndex - 1).width() * ratio;
        float h = frame.getRects().get(selectedIndex - 1).height() * ratio;

        RectF selectedRect = new RectF(x - w / 2.0f,
                y - h / 2.0f, x + w / 2.0f, y + h / 2.0f);

        // Asks ScaledBitmapDecoder for half the screen width and height as the target size of the
        // cell image.
        reqBitmap = ScaledBitmapDecoder.decodeScaled(this, filepath,
                screenSize.x / 2, screenSize.y / 2);

        // A copy of the slot shifted by frameRect's origin into view coordinates; it is the
        // fallback placement when fitting yields no rect.
        RectF tmpRect = new RectF(selectedRect);
        tmpRect.offset(drawView.frameRect.left,
                drawView.frameRect.top);

        // Checked after the geometry work but before any view change, so a failed decode leaves
        // drawView untouched.
        if (reqBitmap == null) {
            return false;
        }

        Resources res = getResources();
        // The overlay is fixed to its slot: marked as inside the frame and not movable, with the
        // source path kept on it.
        ImageOverlay image = new ImageOverlay(reqBitmap, res);
        image.setFrameRect(selectedRect);
        image.setImagePath(filepath);
        image.setInsideFrame(true);
        image.setMovable(false);

        // Every view change runs on the UI thread: the cell rect is fitted to the image's aspect,
        // the cell is cleared, the cells are updated, and the new overlay is placed in the fitted
        // or fallback rect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RectF boundRect = fitRectToImage(reqBitmap,
                        drawView.getCellRect(selectedIndex - 1));
                drawView.clearCell(selectedIndex - 1);
                drawView.updateCells();

                if (boundRect == null) {
                    boundRect = tmpRect;

                }
                drawView.addImage(image);
                drawView.placeImageInRect(getBaseContext(), boundRect);
            }
        });

        return true;
    }

    /**
     * Resizes displayRect in place around its center to the image's aspect: a wide image keeps the
     * rect's height and sets the width from it, and a tall or square one keeps the width and sets
     * the height. For a 400x200 bitmap and a 100x80 rect centered at (50,40), aspect 2 gives a
     * half width of 80 and the rect becomes (-30,0,130,80).
     */
    private RectF fitRectToImage(Bitmap bitmap, RectF displayRect) {
        if (bitmap.getWidth() > bitmap.getHeight()) {
            float aspect = (float) bitmap.getWidth() / bitmap.getHeight();
            float side = displayRect.height();
            float centerX = displayRect.centerX();
            float halfWidth = aspect * side / 2.0f;

            float centerY = displayRect.centerY();
            float halfHeight = side / 2.0f;

            // The centerX and centerY calls in the arguments run before set, so they still see the
            // old rect.
            displayRect.set(centerX - halfWidth,
                    centerY - halfHeight,
                    displayRect.centerX() + halfWidth,
                    displayRect.centerY() + halfHeight);

        } else {

            // Square images land here, giving aspect 1 and a square as wide as the rect.
            float aspect = (float) bitmap.getHeight() / bitmap.getWidth();
            float side = displayRect.width();
            float centerX = displayRect.centerX();
            float halfWidth = side / 2.0f;

            float centerY = displayRect.centerY();
            float halfHeight = aspect * side / 2.0f;
            displayRect.set(centerX - halfWidth,
                    centerY - halfHeight,
                    displayRect.centerX() + halfWidth,
                    displayRect.centerY() + halfHeight);

        }
        return displayRect;
    }

    /**
     * Maps a rect from bitmap pixels to screen pixels, treating the image as centered with margins
     * imageRect.left and imageRect.top on both sides. For a 1080x1920 screen, margins 40 and 160
     * and a 500x800 bitmap, both ratios are 2, so a left edge of 10 maps to 10 * 2 + 40 = 60.
     */
    public RectF mapRectToBitmap(Point screenSize, RectF displayRect) {

        RectF mapRect = new RectF();
        Bitmap bmap = drawView.getBitmap();

        float screenOriginalWidth = screenSize.x;
        float screenOriginalHeight = screenSize.y;
        int bitmapOriginalHeight = bmap.getHeight();
        int bitmapOriginalWidth = bmap.getWidth();
        // Subtracting the margin on both sides leaves the size of the displayed image.
        int updatedHeight = (int) (screenOriginalHeight - 2 * drawView.imageRect.top);
        int updatedWidth = (int) (screenOriginalWidth - 2 * drawView.imageRect.left);
        float ratioHeight = (float) updatedHeight / bitmapOriginalHeight;
        float ratioWidth = (float) updatedWidth / bitmapOriginalWidth;

        float rleft = (displayRect.left * ratioWidth)
                + (drawView.imageRect.left);
        float rright = (displayRect.right * ratioWidth)
                + drawView.imageRect.left;

        float rtop = (displayRect.top * ratioHeight)
                + drawView.imageRect.top;
        float rbottom = (displayRect.bottom * ratioHeight)
                + drawView.imageRect.top;

        mapRect.top = rtop;
        mapRect.bottom = rbottom;
        mapRect.left = rleft;
        mapRect.right = rright;
        return mapRect;
    }

    /**
     * Handles the text, draw and save buttons registered in initViews; the text and save branches
     * turn freehand mode off, while the draw branch turns it on.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_addtext:
                drawView.setFreeHandDrawMode(false);
                Intent textArtIntent = new Intent(EditLandscapeScreen.this,
                        TextArtLibActivity.class);
                // The texture flag and the random texture id go to the text art screen; its result
                // comes back under textRequestCode.
                textArtIntent.putExtra(TextArtConstants.EXTRA_SHOW_TEXTURE, true);
                textArtIntent.putExtra("IS_LIST_ITEM_SELECTED", false);
                textArtIntent.putExtra("selectedTextureResId", textureResId);
                startActivityForResult(textArtIntent, textRequestCode);
                break;

            case R.id.tv_drawonimage:
                shapeSelectionLayout.setVisibility(View.GONE);
                drawView.setFreeHandDrawMode(true);
                try {
                    // The picker opens with the current brush size and color; any failure while
                    // creating or showing it is only logged, and freehand mode stays on.
                    new BrushPicker(this, brushSize, drawColor).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_save:
                drawView.setFreeHandDrawMode(false);
                shapeSelectionLayout.setVisibility(View.GONE);

                // Saving goes ahead only when at least one ImageOverlay, either a cell photo or an
                // overlay from AddStickersTask, is in the view. StickerItem and DecorItem layers
                // alone do not count, and without an overlay a toast is shown and nothing is
                // written.
                boolean isEdited = false;

                if (drawView.getImages().size() > 0) {

                    for (int j = 0; j < drawView.getImages().size(); j++) {

                        if (drawView.getImages().get(j) instanceof ImageOverlay) {

                            isEdited = true;
                            break;
                        }
                    }
                }

                if (isEdited) {

                    // isCapturing is true only while the view draws into the capture bitmap.
                    drawView.isCapturing = true;
                    Bitmap bitmap = captureView();
                    drawView.isCapturing = false;

                    try {
                        saveBitmap(bitmap);

                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.msg_save_disk_space_error,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_msg_save_clicked), Toast.LENGTH_LONG)
                            .show();
                }
                break;

        }
    }

    /**
     * Draws the whole view into a new ARGB_8888 bitmap of the view's size; areas the view leaves
     * undrawn stay transparent for cropTransparent to trim.
     */
    private Bitmap captureView() {
        Bitmap dst = Bitmap.createBitmap(drawView.getWidth(),
                drawView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        drawView.draw(canvas);
        return dst;
    }

    private void saveBitmap(Bitmap bitmap) throws FileNotFoundException {
        new SaveCollageTask(bitmap).execute();
    }

    /**
     * Trims and writes the capture off the UI thread. Back on the UI thread it opens the share
     * screen on success or shows a warning, and recycles the bitmap in either case. A capture that
     * is already recycled is skipped and ends as a failed save.
     */
    public class SaveCollageTask extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        /**
         * Set only from the result of writeImageFile in doInBackground and read in onPostExecute.
         */
        boolean saved = false;

        public SaveCollageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            savingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (bitmap.isRecycled()) {

                return null;
            }
            // The field is replaced with the trimmed bitmap, and that bitmap is the one recycled
            // in onPostExecute.
            bitmap = cropTransparent(bitmap);
            saved = writeImageFile(bitmap);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            savingDialog.dismiss();

            if (saved) {

                Intent shareIntent = new Intent(EditLandscapeScreen.this, ShareActivity.class);
                shareIntent.putExtra(
                        "imageUrl",
                        savedFile.getAbsolutePath());
                startActivity(shareIntent);

                // On success the save toast is shown only when no interstitial is ready.
                if (AdManager.isInterstitialReady(getApplication())) {
                    AdManager.showInterstitial();
                } else {
                    Toast.makeText(EditLandscapeScreen.this,
                            getString(R.string.save_msg), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(EditLandscapeScreen.this,
                        getString(R.string.save_warning), Toast.LENGTH_LONG).show();
            }

            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into getSaveDirectory, under a name made of
     * waterfalls plus the current time in milliseconds, and keeps the file in savedFile. It then
     * adds a media store row with the file path and its modification time. Any exception inside
     * the try block returns false.
     */
    private boolean writeImageFile(Bitmap bitmap) {
        File saveDir = getSaveDirectory();
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        String fileName = "waterfalls" + System.currentTimeMillis()
                + ".jpg";
        savedFile = new File(saveDir, fileName);

        // The content URI comes from the FileProvider authority, the package name plus
        // .fileProvider, and is used only for the change notification.
        Uri imageFileUri = FileProvider.getUriForFile(this, this
                .getPackageName() + ".fileProvider", savedFile);

        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream photoFileOutputStream = new FileOutputStream(
                savedFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, photoFileOutputStream);
            photoFileOutputStream.flush();

            // Add the image to the system gallery
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DATA, savedFile.getPath());
            values.put(MediaStore.Images.Media.DATE_TAKEN, savedFile.lastModified());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);

            getContentResolver().notifyChange(imageFileUri, null);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Prefers DCIM/Camera. Otherwise it picks the DCIM subdirectory with the most entries,
     * skipping two excluded names, and falls back to the public Pictures directory. A directory
     * needs at least one entry to be picked, and on a tie the first one listed wins because the
     * count must be strictly greater.
     */
    public File getSaveDirectory() {
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        File cameraDir = new File(sdCard, "Camera");

        if (cameraDir.exists() && cameraDir.isDirectory()) {
            return cameraDir;
        } else {
            File[] files = sdCard.listFiles();
            int maxLength = 0;
            File selectedFile = null;
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // listFiles returns null for entries it cannot list, which is checked before
                    // the length is read.
                    if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > maxLength &&
                            !file.getName().equalsIgnoreCase(".thumbnails") &&
                            !file.getName().equalsIgnoreCase("Facebook")) {
                        maxLength = file.listFiles().length;
                        selectedFile = file;
                    }
                }
            }
            if (selectedFile != null)
                return selectedFile;
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Finds the smallest box that holds every pixel not equal to Color.TRANSPARENT and returns
     * that region as a new bitmap, reading each pixel with getPixel column by column. When every
     * pixel is transparent the bounds keep their start values, the width works out negative, and
     * the source is returned unchanged.
     */
    private Bitmap cropTransparent(Bitmap source) {
        int top = Integer.MAX_VALUE, bottom = 0, left = Integer.MAX_VALUE, right = 0;
        int width = source.getWidth();
        int height = source.getHeight();
        for (int i = 0; i < source.getWidth(); i++) {
            for (int j = 0; j < source.getHeight(); j++) {
                // Only the exact value Color.TRANSPARENT counts as empty, so a pixel with zero
                // alpha but nonzero color bits counts as content.
                if (source.getPixel(i, j) != Color.TRANSPARENT) {
                    if (top > j) {
                        top = j;
                    }
                    if (bottom < j) {
                        bottom = j;
                    }
                    if (left > i) {
                        left = i;
                    }
                    if (right < i) {
                        right = i;
                    }
                }
            }
        }

        // The box takes in both end columns and rows. For example, opaque pixels in columns 10 to
        // 109 give left 10, right 109 and a width of 100.
        width = right - left + 1;
        height = bottom - top + 1;
        if (width > 0 && height > 0) {
            return Bitmap.createBitmap(source, left, top, width, height);
        } else {
            return source;
        }
    }

    AddTextDialog addTextDialog;

    /**
     * Resets the stored text settings to fixed values, so the next session reads these defaults,
     * then frees the base photo and the view's resources.
     */
    @Override
    protected void onDestroy() {

        AppPreferences.setText(this, "Acme");
        AppPreferences.setTextColor(this, -1);
        AppPreferences.setFontSizePosition(this, 0);
        AppPreferences.setFontFacePosition(this, 0);
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        drawView.release();
        super.onDestroy();
    }

    /**
     * Keeps the color in drawColor, so the next BrushPicker opens with it.
     */
    @Override
    public void onColorChanged(int color) {
        drawColor = color;
        drawView.setDrawColor(drawColor);
    }

    /**
     * Also saves the size to preferences, which initViews reads on the next start.
     */
    @Override
    public void onBrushSizeChanged(int brushSize) {
        this.brushSize = brushSize;
        AppPreferences.saveBrushSize(this, this.brushSize);
        drawView.setBrushSize(brushSize);
    }

    /**
     * Decodes a resource as RGB_565 with dithering; canUpScale turns density scaling on or off,
     * and false decodes at the resource's stored size. Returns null if decoding throws.
     */
    private Bitmap loadBitmapResource(int resId, boolean canUpScale) {

        Bitmap b = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;

            if (canUpScale) {
                opts.inScaled = true;
            } else {
                opts.inScaled = false;
            }
            b = BitmapFactory.decodeResource(getResources(), resId, opts);
        } catch (Exception e) {
            Log.v("KM", "Error Getting Bitmap ", e);
        }

        return b;
    }

    private void applyFrame(Bitmap frameMask) {

        for (int i = 0; i < currentFrame.getPoints().size(); i++) {
            drawView.addFrameMask(frameMask, currentFrame);
        }

    }

    /**
     * Decodes each path in stickerPaths with 300x300 as the target size and adds it as a movable
     * ImageOverlay outside the frame, placed by placeImageInRect with no target rect. Any
     * exception returns 0, which makes onStickersLoaded show an error and finish the activity;
     * otherwise the view is redrawn.
     */
    class AddStickersTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            // Stored in the field so onStickersLoaded can dismiss it.
            frameDialog = new ProgressDialog(EditLandscapeScreen.this);
            frameDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return loadStickers(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onStickersLoaded(result);
        }

        protected Integer loadStickers(Void... v) {

            if (stickerPaths != null) {
                try {

                    Resources resources = getResources();
                    for (int i = 0; i < stickerPaths.size(); i++) {

                        Bitmap reqBitmap = null;

                        if (i < stickerPaths.size()) {
                            reqBitmap = ScaledBitmapDecoder.decodeScaled(
                                    getBaseContext(), stickerPaths.get(i), 300,
                                    300);
                        }

                        ImageOverlay image = new ImageOverlay(
                                reqBitmap, resources);
                        image.setImagePath(stickerPaths.get(i));
                        image.setInsideFrame(false);
                        image.setMovable(true);
                        drawView.addImage(image);

                        drawView.placeImageInRect(getBaseContext(), (RectF) null);
                    }

                } catch (Exception e) {
                    Log.v("ERROR", e.toString());
                    return 0;
                }
            }

            return 1;
        }

        protected void onStickersLoaded(Integer result) {
            if (frameDialog != null) {
                frameDialog.dismiss();
            }

            if (result == 0) {
                Toast.makeText(EditLandscapeScreen.this, R.string.msg_create_frame_error,
                        Toast.LENGTH_SHORT).show();
                EditLandscapeScreen.this.finish();
                return;
            } else {

                drawView.invalidate();
            }

        }
    }

    /**
     * Each shape handler does nothing when its shape is already chosen; otherwise it hides the
     * panel and rebuilds the mask with the new shape through FrameCreateTask.
     */
    public void onCircleClick(View v) {
        if (shapeResId != R.drawable.circle) {
            shapeResId = R.drawable.circle;
            shapeSelectionLayout.setVisibility(View.GONE);
            new FrameCreateTask().execute(frameIndex);
        }
    }

    public void onHeartClick(View v) {
        if (shapeResId != R.drawable.heart) {
            shapeResId = R.drawable.heart;
            shapeSelectionLayout.setVisibility(View.GONE);
            new FrameCreateTask().execute(frameIndex);
        }
    }

    public void onStarClick(View v) {
        if (shapeResId != R.drawable.star) {
            shapeResId = R.drawable.star;
            shapeSelectionLayout.setVisibility(View.GONE);
            new FrameCreateTask().execute(frameIndex);
        }
    }

    public void onRectangleClick(View v) {
        if (shapeResId != R.drawable.rectangle) {
            shapeResId = R.drawable.rectangle;
            shapeSelectionLayout.setVisibility(View.GONE);
            new FrameCreateTask().execute(frameIndex);
        }
    }

    /**
     * Builds the frame and its mask in the background and installs both on the UI thread.
     * buildFrame reads the frameIndex field rather than its parameters: for -1 it creates a frame
     * from sourceBitmap's size and url, and otherwise it reloads the list frame. It then passes
     * the frame's points and size, the photo size and shapeResId to FrameCompositor.composeFrame.
     */
    private class FrameCreateTask extends AsyncTask<Integer, Void, Bitmap> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(EditLandscapeScreen.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(
                    R.string.msg_frame_creating));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return buildFrame(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showFrame(result);
        }

        protected Bitmap buildFrame(Integer... params) {

            Frame frame;

            if (frameIndex == -1) {
                frame = FrameFactory.createFrame(EditLandscapeScreen.this, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(), url, isCollage);
            } else {

                if (isCollage) {

                    frame = FrameFactory.loadFrames(EditLandscapeScreen.this, 2).get(frameIndex);

                } else {

                    frame = FrameFactory.loadFrames(EditLandscapeScreen.this, 1).get(frameIndex);
                }

            }
            // Every other method reads the frame through this static field, so it is replaced
            // before the mask is built.
            currentFrame = frame;
            Bitmap newFrame = FrameCompositor.composeFrame(getBaseContext(),
                    frame.getPoints(), sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    shapeResId, frame.getWidth(), frame.getHeight());

            return newFrame;

        }

        protected void showFrame(Bitmap frameMask) {
            // A null mask leaves the view as it was, but the dialog is still dismissed.
            if (frameMask != null) {
                drawView.setBackgroundBitmap(sourceBitmap);
                applyFrame(frameMask);
                drawView.invalidate();

            }
            try {
                progressDialog.dismiss();
            } catch (Throwable th) {

            }

            super.onPostExecute(frameMask);

        }
    }

    /**
     * Opens the single-pick gallery with request code 1; the chosen path returns to
     * onActivityResult and goes into the cell held in selectedIndex.
     */
    private void openGalleryForEmbed() {
        shapeSelectionLayout.setVisibility(View.GONE);
        Intent galleryIntent = new Intent(this, GalleryTabActivity.class);
        galleryIntent.putExtra(GalleryExtras.EXTRA_TITLE,
                getString(R.string.msg_choose_image_for_embed_collage));
        galleryIntent.putExtra(GalleryExtras.EXTRA_ALLOW_MULTIPLE, false);
        galleryIntent.putExtra("editlandscapeScreen", true);
        galleryIntent.putExtra("isCollage", isCollage);

        startActivityForResult(galleryIntent, 1);
    }

    /**
     * cellIndex is stored as the one-based slot number that placeImageInFrame later uses;
     * currentIndex is not used.
     */
    @Override
    public void onCellSelected(int currentIndex, int cellIndex) {
        this.selectedIndex = cellIndex;
        openGalleryForEmbed();
    }

    /**
     * Shows an options dialog for a tapped item, and picking the first option removes the item.
     * For an ImageOverlay the cell under the tap point is also restored. An item of any other type
     * still gets a dialog showing only the title, and a null item does nothing.
     */
    @Override
    public void onItemTapped(final Object item, final CollageItemTouch.TouchPoint clickPoint) {

        if (item != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(EditLandscapeScreen.this);
            builder.setTitle(getResources().getString(R.string.title_choose_option));

            if (item instanceof ImageOverlay) {
                builder.setItems(
                        getResources().getStringArray(R.array.Options1),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (which == 0) {
                                    drawView.removeImage(item);

                                    if (item instanceof ImageOverlay) {
                                        restoreTappedCell(clickPoint);

                                    }
                                    drawView.invalidate();
                                }
                            }
                        });

            } else if (item instanceof StickerItem) {
                builder.setItems(
                        getResources().getStringArray(R.array.Options1),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (which == 0) {
                                    drawView.removeImage(item);

                                    drawView.invalidate();
                                }
                            }
                        });
            } else if (item instanceof DecorItem) {
                builder.setItems(
                        getResources().getStringArray(R.array.Options1),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (which == 0) {
                                    drawView.removeImage(item);

                                    if (item instanceof DecorItem) {
                                        drawView.invalidate();
                                    }
                                }
                            }
                        });
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    /**
     * Restores the first cell that contains the tap point. Each cell's rect is built from its
     * center in getCellCenters and its size scaled by FrameCompositor.ratio, then mapped to the
     * screen with mapRectToBitmap; a rect from drawView.getCellRect, when present, takes its
     * place. If no cell contains the point, nothing is restored.
     */
    private void restoreTappedCell(CollageItemTouch.TouchPoint clickPoint) {
        float[][] cellCenters = getCellCenters();
        for (int i = 0; i < cellCenters.length; i++) {
            float x = cellCenters[i][0];
            float y = cellCenters[i][1];

            float width = currentFrame.getRects().get(i)
                    .width()
                    * FrameCompositor.ratio;
            float height = currentFrame.getRects()
                    .get(i).height()
                    * FrameCompositor.ratio;

            RectF selectedRect = new RectF(x - width / 2.0f,
                    y - height / 2.0f, x + width / 2.0f, y + height / 2.0f);

            RectF mapRect = mapRectToBitmap(screenSize, selectedRect);

            RectF customRect = drawView.getCellRect(i);
            if (customRect != null) {
                mapRect = customRect;
            }

            if (mapRect.contains(clickPoint.getX(),
                    clickPoint.getY())) {
                drawView.restoreCell(i);
                break;
            }
        }
    }

    /**
     * Returns one row per frame rect: the center from the matching point in columns 0 and 1, and
     * the whole frame's width and height in columns 2 and 3. It reads the static currentFrame,
     * which must already be set, and needs at least as many points as rects.
     */
    public static float[][] getCellCenters() {

        float[][] rectsInPixel = new float[currentFrame
                .getRects().size()][4];

        for (int i = 0; i < currentFrame.getRects().size(); i++) {
            rectsInPixel[i][0] = currentFrame.getPoints().get(i)
                    .getX();
            rectsInPixel[i][1] = currentFrame.getPoints().get(i)
                    .getY();
            rectsInPixel[i][2] = currentFrame.getWidth();
            rectsInPixel[i][3] = currentFrame.getHeight();
        }
        return rectsInPixel;
    }

    /**
     * Adds a selected DecorItem built from the stored text, font, size and color. The size is the
     * stored value times the display density, so 20 at density 2 becomes 40 pixels. It is placed
     * in a 100x50 rect whose bottom-left corner is the center of the view.
     */
    @Override
    public void onAddTextRequested() {

        int textColor = AppPreferences.getTextColor(EditLandscapeScreen.this);
        float scaleFactor = getResources().getDisplayMetrics().density;

        int textScaledSize = (int) (Float.parseFloat(AppPreferences
                .getTextSize(EditLandscapeScreen.this)) * scaleFactor);
        String text = AppPreferences
                .getText(getApplicationContext());

        DecorItem decorItem = new DecorItem(text,
                AppPreferences.getFont(this), textScaledSize, textColor, null,
                getResources(), this);

        decorItem.setSelected(true);

        drawView.addImage(decorItem);

        int startX = drawView.getWidth() / 2;
        int startY = drawView.getHeight() / 2;

        int width = 100;
        int height = 50;

        int endX = startX + width;
        int endY = startY;
        RectF rectF = new RectF(startX, startY - height, endX, endY);
        drawView.placeImageInRect(EditLandscapeScreen.this, rectF);
        drawView.invalidate();
    }

    public void onPathDrawn(RectF rectF, final Path path,
                           final List<Point> points) {

    }

    /**
     * Callback from BitmapLoadTask. It shows the photo as the background at once, builds
     * currentFrame from the photo's size when frameIndex is -1, then starts FrameCreateTask and
     * places the add-photo button. A null image finishes the activity.
     */
    @Override
    public void onBitmapLoaded(Bitmap image) {

        if (image != null) {
               /*put the image received in the current view*/

            sourceBitmap = image;

            drawView.setBackgroundBitmap(sourceBitmap);

            drawView.invalidate();

            Bitmap addPhotobitmap = loadBitmapResource(R.drawable.btn_addphoto, false);

            if (frameIndex == -1) {

                currentFrame = FrameFactory.createFrame(this, image.getWidth(), image
                        .getHeight(), url, isCollage);

            }
            new FrameCreateTask().execute(frameIndex);
            drawView.setAddPhotoButton(frameStyle, addPhotobitmap, screenSize);

        } else {
            finish();
        }
    }

    /**
     * Opens the license screen with the license text only when the intent carried one.
     */
    public void showPhotoLicense(View view) {

        if (license != null) {
            Intent intent = new Intent(EditLandscapeScreen.this, PhotoLicenseActivity.class);
            intent.putExtra("license", license);
            startActivity(intent);
        }

    }

    /**
     * Loads each path synchronously through ImageLoader on a worker thread and publishes each
     * bitmap. onProgressUpdate adds each non-null one on the UI thread as a StickerItem, using the
     * same position rule as addBitmapLayer. The dialog closes and the view is redrawn after the
     * last path.
     */
    private class LoadStickerPathsTask extends AsyncTask<Void, Bitmap, Void> {
        private ArrayList<String> paths;

        public LoadStickerPathsTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(EditLandscapeScreen.this);
            loadingDialog.setTitle("Please Wait");
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ImageLoader instance = ImageLoader.getInstance();

            for (int i = 0; i < paths.size(); i++) {

                // loadImageSync returns null when a load fails; that null is still published and
                // then skipped in onProgressUpdate.
                Bitmap bitmap = instance.loadImageSync(paths.get(i));

                publishProgress(bitmap);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmaps) {

            Bitmap reqBitmap = bitmaps[0];

            if (reqBitmap != null) {

                StickerItem sticker = new StickerItem(reqBitmap, getResources());
                drawView.addImage(sticker);

                int stickerX = (drawView.getWidth() / 2)
                        - (reqBitmap.getWidth() / 2);
                int stickerY = (drawView.getHeight() / 3)
                        - (reqBitmap.getHeight() / 3);

                int[] location = {stickerX, stickerY};

                drawView.placeImage(EditLandscapeScreen.this, true, location);
            }
            super.onProgressUpdate(bitmaps);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            drawView.invalidate();
            super.onPostExecute(result);
        }
    }
}
