/*
 * Runs a photo-frame and collage editor: it loads a background image, builds masked cells over it
 * for the chosen shape, and lets the user fill cells with gallery photos, add stickers, text art
 * and freehand strokes, then saves and shares the result. Setup has four routes: a bundled
 * drawable frame, a cached downloaded frame, a local file, or the frame's own image URL. The last
 * two load asynchronously and continue in onBitmapLoaded. Every route must assign sourceBitmap
 * before FrameTask runs, because the task reads its width and height to size the mask. The static
 * frame, selectedIndex and frameIndex are shared between the UI callbacks, the background tasks
 * and the static getCellCenters.
 */
package com.km.waterfallcollage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.view.Window;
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
import java.util.Random;

/**
 * The activity is the listener for its own toolbar buttons, the color and brush pickers, the text
 * dialog host, and DrawView's item taps and cell selections, so all of these callbacks are handled
 * in this one class.
 */
public class EditScreen extends Activity implements View.OnClickListener, ColorListener, BrushListener, EditorHost, DrawView.ItemListener, DrawView.PhotoListener {
    /**
     * Brush width. It is seeded from stored preferences in initFrame and replaced in
     * onBrushSizeChanged, which also persists the new value.
     */
    protected int      brushSize;

    private DrawView drawView;

    /**
     * Static so the static getCellCenters can read it. It is reassigned by initFrame, FrameTask
     * and onBitmapLoaded, and every cell lookup uses whichever frame was assigned last.
     */
    public static Frame frame;

    AddTextDialog addTextDialog;

    private ProgressDialog collageDialog = null;

    private View shapeLayout;

    private TextView shapeSelectionView;

    /**
     * Picked at random once in initFrame from AppConstants.textureIds and handed to the text art
     * screen.
     */
    private int textureResId;

    /**
     * Drawable used as the cell mask shape. It starts as the circle, and the shape click handlers
     * compare against it so that re-picking the current shape does not rebuild the frame.
     */
    private int shapeResId;

    private TextView drawOnImageView;

    private TextView addTextView;

    private TextView saveView;

    private TextView addStickersView;

    private int drawColor = Color.WHITE;

    /**
     * Chooses which frame list is loaded: list 2 when true, list 1 otherwise. It is also forwarded
     * to createFrame and the gallery.
     */
    private boolean isCollage = false;

    private ProgressDialog savingDialog;

    /**
     * Background image of the frame. Its width and height size both the generated frame and the
     * composed mask. onDestroy recycles it.
     */
    Bitmap sourceBitmap;

    private Point     screenSize;

    /**
     * When null, the license view is hidden and showPhotoLicense does nothing.
     */
    private String license;

    /**
     * A value of -1 means no predefined frame. FrameTask and onBitmapLoaded then generate one from
     * the source bitmap's dimensions.
     */
    private int frameIndex = 0;

    /**
     * Never reassigned in the code shown, so the add-photo button is always given 0.
     */
    private int cellIndex = 0;

    /**
     * Cell chosen in onCellSelected before the gallery opens. It is read again when the picked
     * photo comes back in placeImageInFrame.
     */
    private int selectedIndex;

    /**
     * Written by saveToGallery on the background thread and read by ShareTask on the UI thread to
     * pass the saved path on.
     */
    private File savedFile;

    private ProgressDialog loadingDialog;

    /**
     * Filled by a request-code-0 result and consumed by CollageLoadTask.
     */
    private ArrayList<String> stickerPaths;

    /**
     * Request code for the text art screen. Inside onActivityResult a parameter of the same name
     * hides this field, which is why that switch matches the literal 1100.
     */
    private final int requestCode = 1100;

    String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set; calling this
        // after setContentView throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_screen);
        addStickersView = (TextView) findViewById(R.id.tv_addStickers);
        shapeResId = R.drawable.circle;

        // Created once, made non-cancelable, and reused by every ShareTask for show and dismiss.
        savingDialog = new ProgressDialog(this);
        savingDialog.setMessage(getResources().getString(R.string.msg_saving_image));
        savingDialog.setCancelable(false);
        shapeLayout = findViewById(R.id.layoutShapeselection);
        shapeSelectionView = (TextView) findViewById(R.id.txtView_shapeSelection);
        // One tap opens the sticker picker once.
        addStickersView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Each toolbar action other than drawing turns freehand mode off before doing its
                // own work.
                drawView.setFreeHandDrawMode(false);
                // Request code 1001 is handled in onActivityResult, which reads the
                // "StickerpathList" extra.
                startActivityForResult(new Intent(EditScreen.this, StickerCategoryActivity.class), 1001);
            }
        });
        shapeSelectionView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                drawView.setFreeHandDrawMode(false);
                // Toggles the shape picker panel between visible and gone.
                if (shapeLayout.isShown()) {
                    shapeLayout.setVisibility(View.GONE);
                } else {
                    shapeLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        addTextDialog = new AddTextDialog(this);
        Intent intent = getIntent();
        // These extras are read before initFrame, because initFrame branches on isCollage and url.
        isCollage = intent.getBooleanExtra("isCollage", false);
        license = intent.getStringExtra("license");
        url = intent.getStringExtra("url");

        if (license == null) {
            findViewById(R.id.licenseView).setVisibility(View.GONE);
        }

        initFrame();
        // The interstitial is shown only when the ad manager reports one ready; otherwise nothing
        // happens.
        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();

    }

  

    @Override
    public void onBackPressed() {
        if (AdManager.isInterstitialReady(getApplication()))
            AdManager.showInterstitial();

        super.onBackPressed();
    }

    @Deprecated
    @SuppressLint("NewApi")
    private static Point getScreenSize(Display display) {
        Point size = new Point();
        try {
        
            display.getSize(size);
        } catch (NoSuchMethodError e) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Creates a fresh Random on every call. An empty array makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public static int pickRandom(int[] numbers) {
        Random rand = new Random();
        return numbers[rand.nextInt(numbers.length)];
    }

    /**
     * Wires the toolbar and DrawView, then obtains the source image by one of four routes. The
     * first two decode synchronously and start FrameTask at once. The last two hand the work to
     * BitmapLoadTask, and onBitmapLoaded then performs the same follow-up steps.
     */
    private void initFrame() {
        drawView = (DrawView) findViewById(R.id.drawView);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenSize = getScreenSize(display);

        drawView.setFreeHandDrawMode(false);
        drawView.setOnTapListener(this);
        // The assignment inside the argument also stores the stored brush size in the field.
        drawView.setBrushSize(brushSize = AppPreferences.getBrushSize(this));
        drawView.setDrawColor(Color.parseColor("#FFFFFF"));

        drawView.setOnButtonClickListener(this);
        addTextView = (TextView) findViewById(R.id.tv_addtext);
        drawOnImageView = (TextView) findViewById(R.id.tv_drawonimage);
        textureResId = pickRandom(AppConstants.textureIds);
        saveView = (TextView) findViewById(R.id.tv_save);
        addTextView.setOnClickListener(this);
        drawOnImageView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // A missing extra yields -1, which selects a generated frame rather than a predefined one.
        frameIndex = getIntent().getIntExtra("frameindex", -1);

        // Runs only while no source image is held yet.
        if (sourceBitmap == null) {
            // With frameIndex at -1 no frame is loaded here. Because the field is static, frame
            // keeps whatever value was assigned to it earlier.
            if (frameIndex >= 0) {
                if (isCollage) {
                    frame = FrameFactory.loadFrames(this, 2).get(frameIndex);
                } else {
                    frame = FrameFactory.loadFrames(this, 1).get(frameIndex);
                }

            }
            if (frame != null && frame.getImageUrl() != null && frame.getImageUrl().contains("drawable://")) {
                sourceBitmap = FrameCompositor.decodeSampledBitmap(this, ResourceLookup.resourceIdForUri(frame.getImageUrl()));
                // The add-photo button is decoded without density scaling, so it keeps its native
                // pixel size.
                Bitmap bmp = loadBitmap(R.drawable.btn_addphoto, false);
                // Started only after sourceBitmap is assigned, because the task reads that
                // bitmap's size in the background.
                new FrameTask().execute(frameIndex);
                drawView.setAddPhotoButton(cellIndex, bmp, this.screenSize);
            } else if (frameIndex != -1 && ImageLoader.getInstance().getDiskCache().get(FrameFactory.frameUris[frameIndex]).exists()) {
                String path = ImageLoader.getInstance().getDiskCache().get(FrameFactory.frameUris[frameIndex]).getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                sourceBitmap = BitmapFactory.decodeFile(path, options);
                Bitmap bmp = loadBitmap(R.drawable.btn_addphoto, false);
                new FrameTask().execute(frameIndex);
                drawView.setAddPhotoButton(cellIndex, bmp, this.screenSize);
            } else if (url != null) {
                // The loaded bitmap comes back through onBitmapLoaded.
                new BitmapLoadTask(this, "file://" + url, this, false).execute();
            } else {
                new BitmapLoadTask(this, frame.getImageUrl(), this, false).execute();
            }
        }

    }
    
  
    
   
    /**
     * Routes results by request code: 0 is a list of collage images, 1 is a gallery photo for the
     * selected cell, 1100 is a rendered text art image, and 1001 is a list of stickers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // Each path becomes a free-floating photo piece in CollageLoadTask.
                stickerPaths = (ArrayList) data.getSerializableExtra("list");
                new CollageLoadTask().execute();
                break;
            case 1:
                // A cancelled pick or a missing intent leaves the frame unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    String path = data.getStringExtra("path");
                   
                    if (path != null) {
                        // Decoding and placing happen off the UI thread, and a non-cancelable
                        // dialog blocks input meanwhile.
                        new AsyncTask<String, Void, Boolean>() {
                            ProgressDialog dialog;

                            @Override
                            protected void onPreExecute() {
                                dialog = new ProgressDialog(EditScreen.this);
                                dialog.setMessage(getString(R.string.msg_loading_pic_in_frame));
                                dialog.setCancelable(false);
                                dialog.show();
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                // Any exception during placement becomes false, which leads to the
                                // cannot-load toast.
                                try {
                                    return placeImageInFrame(params[0], frame);
                                } catch (Exception e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                showLoadResult(result);
                            }

                            // The dialog is dismissed in both cases. After a successful placement
                            // the shape selector button is hidden.
                            protected void showLoadResult(Boolean isSuccess) {
                                dialog.dismiss();
                                drawView.invalidate();
                                if (!isSuccess) {
                                    Toast.makeText(EditScreen.this, getString(R.string.image_cannot_loaded), Toast.LENGTH_LONG).show();
                                } else {
                                    shapeSelectionView.setVisibility(View.GONE);
                                }
                            }

                        }.execute(path);
                    }
                }

                break;

            // The text art screen returns a file path to a rendered image, which is added exactly
            // like a sticker.
            case 1100:

                if (resultCode == Activity.RESULT_OK && data != null) {
                    String imgPath = data.getStringExtra("textimgurl");
                    if (imgPath != null) {
                        addStickerFromPath(imgPath);

                        
                    }
                }

                break;
            case 1001:

                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> paths = data.getStringArrayListExtra("StickerpathList");
                    if (paths != null) {
                        // Runs on the thread pool rather than AsyncTask's default serial executor,
                        // so it does not wait behind other tasks that are still running.
                        new StickerLoadTask(paths).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                break;

        }
    }

    /**
     * Does nothing when the file cannot be decoded. Otherwise the sticker is centred horizontally
     * and its top is placed so that one third of it sits above the one-third height line. For
     * example, in a 1080×1500 view a 300×300 image goes to left 540−150=390 and top 500−100=400.
     */
    private void addStickerFromPath(String imgPath) {
        
        Bitmap bMap = BitmapFactory.decodeFile(imgPath);
        if (bMap != null) {

            StickerItem st = new StickerItem(bMap, getResources());
            drawView.addImage(st);
            int left = drawView.getWidth() / 2 - bMap.getWidth() / 2;
            int top = drawView.getHeight() / 3 - bMap.getHeight() / 3;
            drawView.placeImage(this, true, new int[] {
                    left, top
            });
            drawView.invalidate();
        }
    }


 
    /**
     * Runs inside a background task, so the changes to drawView are posted to the UI thread.
     * selectedIndex comes from onCellSelected and is used 1-based here, so a value of 0 makes
     * get(-1) throw; the caller's catch turns that into false and the cannot-load toast. The
     * ratio scales frame coordinates to the on-screen frame: a 1440-wide frame drawn 720 wide
     * gives 0.5, so a cell centred at (400,300) maps to (200,150).
     */
    private boolean placeImageInFrame(String filePath, Frame frame) {
        float ratio = (float) drawView.frameRect.width() / frame.getWidth();
        float rectCenterX = frame.getRects().get(selectedIndex - 1).centerX() * ratio;
        float rectCenterY = frame.getRects().get(selectedIndex - 1).centerY() * ratio;
        float rectWidth = frame.getRects().get(selectedIndex - 1).width() * ratio;
        float rectHeight = frame.getRects().get(selectedIndex - 1).height() * ratio;
        // Rebuilds the scaled cell around its centre. r stays relative to the frame and is stored
        // on the overlay as its frame rect.
        RectF r = new RectF(rectCenterX - rectWidth / 2, rectCenterY - rectHeight / 2, rectCenterX + rectWidth / 2, rectCenterY + rectHeight / 2);
        // The photo is decoded to at most half the screen in each direction to limit memory.
        Bitmap image = ScaledBitmapDecoder.decodeScaled(EditScreen.this, filePath, screenSize.x / 2, screenSize.y / 2);
        RectF currentRect = new RectF(r);
        // currentRect moves the cell into view coordinates by the frame's on-screen offset. It is
        // used only when DrawView has no cell rect.
        currentRect.offset(drawView.frameRect.left, drawView.frameRect.top);
        if (image != null) {
            Resources res = getResources();
            ImageOverlay ob = new ImageOverlay(image, res);
            ob.setFrameRect(r);
            ob.setImagePath(filePath);
            ob.setInsideFrame(true);
            // Photos placed in a cell are locked to it, unlike collage pieces, which are movable.
            ob.setMovable(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This Runnable reads selectedIndex when it runs on the UI thread, not when it
                    // was posted.
                    RectF mappedRect = fitRectToBitmap(image, drawView.getCellRect(selectedIndex - 1));
                    // The cell is cleared and the cell list refreshed before the new photo is
                    // added, so the add-photo placeholder gives way to the image.
                    drawView.clearCell(selectedIndex - 1);
                    drawView.updateCells();

                    RectF imgRect = mappedRect == null ? currentRect : mappedRect;

                    drawView.addImage(ob);
                    drawView.placeImageInRect(getBaseContext(), imgRect);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Changes r in place and returns the same object, keeping its centre. For a landscape bitmap
     * the height is kept and the width grows to match the aspect ratio. For a portrait or square
     * bitmap the width is kept. Example: a 400×200 bitmap and a 100×100 rect centred at (50,50)
     * give newW=2×100=200, so the rect becomes (−50,0,150,100).
     */
    private RectF fitRectToBitmap(Bitmap b, RectF r) {
        if (b.getWidth() > b.getHeight()) {
            float newW = ((float) b.getWidth() / (float) b.getHeight()) * r.height();
            r.set(r.centerX() - newW / 2, r.centerY() - r.height() / 2, r.centerX() + newW / 2, r.centerY() + r.height() / 2);

        } else {
            float newH = ((float) b.getHeight() / (float) b.getWidth()) * r.width();
            r.set(r.centerX() - r.width() / 2, r.centerY() - newH / 2, r.centerX() + r.width() / 2, r.centerY() + newH / 2);

        }

        return r;
    }

    /**
     * Maps a rect from bitmap pixels to screen pixels. It assumes the image is centred with equal
     * margins on opposite sides, so the drawn size is the screen size minus twice the left or top
     * margin. Example: on a 1080×1920 screen with margins 40 and 160, the drawn area is 1000×1600.
     * A 2000×3200 bitmap then scales by 0.5, and a left edge of 200 maps to 140.
     */
    public RectF mapRectToImage(Point screenSize, RectF r) {
        RectF rectF = new RectF();

        Bitmap bmp = drawView.getBitmap();
        float screenWidth = screenSize.x;
        float screenHeight = screenSize.y;
        int bmpH = bmp.getHeight();
        int bmpW = bmp.getWidth();
        int newH = (int) (screenHeight - (drawView.imageRect.top) * 2);
        int newW = (int) (screenWidth - (drawView.imageRect.left) * 2);

        float scaleY = (float) newH / bmpH;
        float scaleX = (float) newW / bmpW;

        float left = r.left;
        float right = r.right;

        // The edges are scaled into screen space, then offset by the image's top-left margin.
        float mappedLeft = left * scaleX + drawView.imageRect.left;
        float mappedRight = right * scaleX + drawView.imageRect.left;

        float top = r.top;
        float bottom = r.bottom;
        float mappedTop = top * scaleY + drawView.imageRect.top;
        float mappedBottom = bottom * scaleY + drawView.imageRect.top;
        rectF.set(mappedLeft, mappedTop, mappedRight, mappedBottom);
        return rectF;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.tv_addtext:
            	drawView.setFreeHandDrawMode(false);
                Intent textLibrary = new Intent(this, TextArtLibActivity.class);
                // The text art screen opens without the texture option, with nothing preselected,
                // and with this screen's random texture id.
                textLibrary.putExtra(TextArtConstants.EXTRA_SHOW_TEXTURE, false);
                textLibrary.putExtra("IS_LIST_ITEM_SELECTED", false);
                textLibrary.putExtra("selectedTextureResId", textureResId);
                startActivityForResult(textLibrary, this.requestCode);
                break;
            
            case R.id.tv_drawonimage:
                shapeLayout.setVisibility(View.GONE);
                // Freehand mode is switched on before the picker opens. If the picker fails to
                // show, the exception is only logged and drawing stays enabled.
                drawView.setFreeHandDrawMode(true);
                try {
                    new BrushPicker(this, brushSize, drawColor).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.tv_save:
                drawView.setFreeHandDrawMode(false);
                shapeLayout.setVisibility(View.GONE);
                boolean hasPhoto = false;
                // Saving needs at least one ImageOverlay, meaning a user photo. Stickers or text
                // alone only bring up the toast.
                if (drawView.getImages().size() > 0) {
                    for (int i = 0; i < drawView.getImages().size(); i++) {
                        if (drawView.getImages().get(i) instanceof ImageOverlay) {
                            hasPhoto = true;
                            break;
                        }
                    }
                }
                if (hasPhoto) {
                    // The flag is set only around the synchronous draw into the capture bitmap and
                    // is cleared right after it.
                    drawView.isCapturing = true;
                    Bitmap capture = captureCollage();
                    drawView.isCapturing = false;
                    try {
                        saveCollage(capture);
                    } catch (FileNotFoundException e) {
                        Toast.makeText(this, R.string.msg_save_disk_space_error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_msg_save_clicked), Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    private Bitmap captureCollage() {
        // ARGB_8888 keeps alpha, so the untouched areas of the view stay transparent for
        // cropToContent to trim.
        Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        drawView.draw(c);
        return bitmap;
    }


    private void saveCollage(Bitmap bitmap) throws FileNotFoundException {
        // Saving only starts a ShareTask here. Cropping, writing and the follow-up UI all happen
        // in that task.
        new ShareTask(bitmap).execute();

    }

    /**
     * Runs on ShareTask's background thread. A timestamped file name keeps each save distinct. The
     * JPEG is written at quality 100 and registered with MediaStore through its file path. Any
     * exception during writing or registration is logged and yields false.
     */
    private boolean saveToGallery(Bitmap bitmap) {
        File root = getSaveDirectory();
        if (!root.exists())
            root.mkdirs();
        String fileName = "waterfalls" + System.currentTimeMillis() + ".jpg";
        savedFile = new File(root, fileName);
        // The authority is the package name plus ".fileProvider". It must match a FileProvider
        // declared for the app that covers the save directory.
        Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", savedFile);
        try (FileOutputStream fOut = new FileOutputStream(savedFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, savedFile.getPath());
            // lastModified is read after the flush, so the taken date is the moment the file was
            // written.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, savedFile.lastModified());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            getContentResolver().notifyChange(fileUri, null);
            return true;
        } catch (Exception e) {
            Log.v("Zeta", "Error saving collage", e);
            return false;
        }
    }

    /**
     * Prefers DCIM/Camera. Otherwise it picks the DCIM subfolder with the most entries, skipping
     * two excluded names. Because the comparison is strictly greater and max starts at 0, empty
     * folders are never chosen and a tie keeps the folder listed first. For example, folders with
     * 12 and 30 entries give the 30-entry one. With no candidate it falls back to the public
     * Pictures folder.
     */
    public File getSaveDirectory() {

        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camDir = new File(root, "Camera");
        if (camDir.exists() && camDir.isDirectory()) {
            return camDir;
        } else {
            int max = 0;
            File largestDir = null;

            File[] fileList = root.listFiles();
            if (fileList != null && fileList.length > 0) {

                for (File file : fileList) {

                    if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > max && !file.getName().equalsIgnoreCase(".thumbnails")
                            && !file.getName().equalsIgnoreCase("Facebook")) {
                        max = file.listFiles().length;
                        largestDir = file;
                    }
                }
            }

            if (largestDir != null) {
                return largestDir;
            }
        }
        root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return root;
    }

    // Crops away the fully transparent border around the drawn content.
    private Bitmap cropToContent(Bitmap b) {
        // Scans every pixel, column by column, and tracks the smallest and largest x and y of any
        // pixel not equal to Color.TRANSPARENT, which is 0. Example: a 100×100 bitmap with content
        // in x 10..89 and y 20..79 is cut to 80×60 starting at (10,20). A fully transparent bitmap
        // leaves startW at the width and endW at 0, so the width is not positive and the original
        // bitmap is returned.
        int startW = b.getWidth();
        int startH = b.getHeight();
        int endW = 0, endH = 0;
        for (int i = 0; i < b.getWidth(); i++) {
            for (int j = 0; j < b.getHeight(); j++) {
                if (b.getPixel(i, j) != Color.TRANSPARENT) {

                    if (startH > j) {
                        startH = j;
                    }

                    if (endH < j) {
                        endH = j;
                    }

                    if (startW > i) {
                        startW = i;
                    }

                    if (endW < i) {
                        endW = i;
                    }
                }
            }
        }

        int width = endW - startW + 1;
        int height = endH - startH + 1;
        if (width > 0 && height > 0) {
            b = Bitmap.createBitmap(b, startW, startH, width, height);
        }
        
        return b;

    }
    
    
    
    @Override
    protected void onDestroy() {
        // The stored text settings are reset to fixed defaults on exit, so text added in a later
        // session starts from the same values.
        AppPreferences.setText(this, "Acme");
        AppPreferences.setTextColor(this, -1);
        AppPreferences.setFontFacePosition(this, 0);
        AppPreferences.setFontSizePosition(this, 0);
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
        drawView.release();
        super.onDestroy();
    }

    @Override
    public void onColorChanged(int color) {
        drawColor = color;
        drawView.setDrawColor(drawColor);
    }

    /**
     * The new size is saved to preferences as well, so the next session's initFrame starts with
     * it.
     */
    @Override
    public void onBrushSizeChanged(int size) {
        this.brushSize = size;
        AppPreferences.saveBrushSize(this, size);
        drawView.setBrushSize(size);
    }

    /**
     * RGB_565 drops alpha and halves memory compared with ARGB_8888. With inScaled false, density
     * scaling is skipped. Any exception while decoding returns null.
     */
    private Bitmap loadBitmap(int id, boolean scaled) {
        BitmapFactory.Options opts;
        Resources res;
        Bitmap b = null;
        try {
            opts = new BitmapFactory.Options();
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            if (scaled)
                opts.inScaled = true;
            else
                opts.inScaled = false;

            res = getResources();
            b = BitmapFactory.decodeResource(res, id, opts);
        } catch (Exception e) {
            Log.v("Zeta", "Error Getting Bitmap ", e);
            b = null;
        }
        return b;
    }

    /**
     * Adds the same mask once for each point in the frame, so the number of masks equals
     * frame.getPoints().size().
     */
    private void fillCells(Bitmap filter) {
        int pointCount = frame.getPoints().size();
        for (int i = 0; i < pointCount; i++) {
            drawView.addFrameMask(filter, frame);
        }
    }

    /**
     * The frame is rebuilt only when the shape actually changes. Tapping the current shape again
     * leaves the panel open and does nothing else.
     */
    public void onCircleClick(View v) {
        if (shapeResId != R.drawable.circle) {
            shapeResId = R.drawable.circle;
            shapeLayout.setVisibility(View.GONE);
            new FrameTask().execute(frameIndex);
        }
    }

    public void onHeartClick(View v) {
        if (shapeResId != R.drawable.heart) {
            shapeResId = R.drawable.heart;
            shapeLayout.setVisibility(View.GONE);
            new FrameTask().execute(frameIndex);
        }
    }

    public void onStarClick(View v) {
        if (shapeResId != R.drawable.star) {
            shapeResId = R.drawable.star;
            shapeLayout.setVisibility(View.GONE);
            new FrameTask().execute(frameIndex);
        }
    }

    public void onRectangleClick(View v) {
        if (shapeResId != R.drawable.rectangle) {
            shapeResId = R.drawable.rectangle;
            shapeLayout.setVisibility(View.GONE);
            new FrameTask().execute(frameIndex);
        }
    }


    /**
     * Rebuilds the frame and composes the shape mask off the UI thread, then draws both in
     * onPostExecute. It reads the frameIndex field rather than its argument.
     */
    private class FrameTask extends AsyncTask<Integer, Void, Bitmap> {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(EditScreen.this);
            dialog.setCancelable(false);
            dialog.setMessage("Frame Creating...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            if (frameIndex == -1) {
                // A generated frame is sized from sourceBitmap, so sourceBitmap must be set before
                // execute is called.
                frame = FrameFactory.createFrame(EditScreen.this, sourceBitmap.getWidth(), sourceBitmap.getHeight(), url, isCollage);
            } else {
                if (isCollage) {
                    frame = FrameFactory.loadFrames(EditScreen.this, 2).get(frameIndex);
                } else {
                    frame = FrameFactory.loadFrames(EditScreen.this, 1).get(frameIndex);
                }
            }
            Bitmap b = FrameCompositor.composeFrame(getBaseContext(), frame.getPoints(), sourceBitmap.getWidth(),
                                                    sourceBitmap.getHeight(), shapeResId, frame.getWidth(), frame.getHeight());
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showFrame(result);
        }

        /**
         * When composing returns null, the background and cells are left unchanged, but the dialog
         * is still dismissed.
         */
        protected void showFrame(Bitmap filter) {
            if (filter != null) {
                drawView.setBackgroundBitmap(sourceBitmap);
                fillCells(filter);
                drawView.invalidate();
            }
            dialog.dismiss();
            super.onPostExecute(filter);
        }

    }

    private void openGallery() {
        shapeLayout.setVisibility(View.GONE);
        // Asks for one image. Its result comes back under request code 1 and lands in the cell
        // stored in selectedIndex.
        Intent intent = new Intent(this, GalleryTabActivity.class);
        intent.putExtra(GalleryExtras.EXTRA_TITLE, "Choose an image for Embed Collage Frames");
        intent.putExtra(GalleryExtras.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra("editScreen", true);
        intent.putExtra("isCollage", isCollage);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCellSelected(int currentIndex, int cellIndex) {
        this.selectedIndex = cellIndex;
        openGallery();
    }

   

    @Override
    public void onItemTapped(final Object item, final CollageItemTouch.TouchPoint touch) {

        if (item != null) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle(this.getResources().getString(R.string.title_choose_option));

            if (item instanceof ImageOverlay) {
                CharSequence items[] = this.getResources().getStringArray(R.array.Options1);

                build.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                drawView.removeImage(item);
                                if (item instanceof ImageOverlay) {
                                    restoreTappedCell(touch);
                                }
                                drawView.invalidate();
                                break;

                        }

                    }
                });
            } else if (item instanceof StickerItem) {
                CharSequence items[] = this.getResources().getStringArray(R.array.Options1);
                build.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                drawView.removeImage(item);
                                drawView.invalidate();
                                break;

                        }

                    }
                });
            } else if (item instanceof DecorItem) {
                CharSequence items[] = this.getResources().getStringArray(R.array.Options1);
                build.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                drawView.removeImage(item);
                                if (item instanceof DecorItem) {
                                    drawView.invalidate();
                                }
                                break;
                           
                        }

                    }
                });
            }

            AlertDialog alert = build.create();
            alert.show();
        }

    }

    /**
     * For each cell, a screen rect is built from the frame point and the rect size scaled by
     * FrameCompositor.ratio. A rect from DrawView replaces it whenever one exists. The first cell
     * containing the touch is restored, and the loop stops there.
     */
    private void restoreTappedCell(CollageItemTouch.TouchPoint touch) {
        float[][] cellCenters = getCellCenters();

        for (int i = 0; i < cellCenters.length; i++) {
            float cellx = cellCenters[i][0];
            float celly = cellCenters[i][1];
            float r_w = frame.getRects().get(i).width() * FrameCompositor.ratio;
            float r_h = frame.getRects().get(i).height() * FrameCompositor.ratio;
            RectF r = new RectF(cellx - r_w / 2, celly - r_h / 2, cellx + r_w / 2, celly + r_h / 2);
            RectF mappedRectF = mapRectToImage(screenSize, r);
            RectF check = drawView.getCellRect(i);
            if (check != null) {
                mappedRectF = check;
            }

            if (mappedRectF.contains(touch.getX(), touch.getY())) {
                drawView.restoreCell(i);
                break;
            }
        }
    }

    /**
     * Each row holds the point's x and y followed by the frame's width and height. Rows are
     * counted by rects but filled from points at the same index, so the frame needs at least as
     * many points as rects.
     */
    public static float[][] getCellCenters() {
        float[][] centers = new float[frame.getRects().size()][4];
        for (int i = 0; i < frame.getRects().size(); i++) {
            centers[i][0] = frame.getPoints().get(i).getX();
            centers[i][1] = frame.getPoints().get(i).getY();
            centers[i][2] = frame.getWidth();
            centers[i][3] = frame.getHeight();
        }

        return centers;
    }

    @Override
    public void onAddTextRequested() {
        int colorCode = AppPreferences.getTextColor(this);
        // The stored size string is parsed as a float and scaled by screen density. For example,
        // "24" at density 2.0 gives 48 pixels. A value that is not a number makes parseFloat
        // throw.
        int fontSize = (int) (Float.parseFloat(AppPreferences.getTextSize(this)) * getResources().getDisplayMetrics().density);
        String filePath = AppPreferences.getText(getApplicationContext());
        DecorItem decor = new DecorItem(filePath, AppPreferences.getFont(this), fontSize, colorCode, null, getResources(), this);
        decor.setFirstLoad(true);
        drawView.addImage(decor);
        int left = drawView.getWidth() / 2;
        int top = drawView.getHeight() / 2;
        // The new text item starts in a 100×50 box whose bottom-left corner is the view's centre.
        RectF r = new RectF(left, top - 50, left + 100, top);
        drawView.placeImageInRect(this, r);
        drawView.invalidate();

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A failed load ends the activity. On success it repeats the steps of initFrame's
        // synchronous branches. For frameIndex −1 the frame is created here, and FrameTask creates
        // it again in the background.
        if (bitmap != null) {
            sourceBitmap = bitmap;
            Bitmap bmp = loadBitmap(R.drawable.btn_addphoto, false);
            if (frameIndex == -1) {
                frame = FrameFactory.createFrame(this, bitmap.getWidth(), bitmap.getHeight(), url, isCollage);
            }
            new FrameTask().execute(frameIndex);
            drawView.setAddPhotoButton(cellIndex, bmp, this.screenSize);
        } else {
            finish();
        }

    }
    
    /**
     * Opens the license screen only when the intent supplied a license.
     */
    public void showPhotoLicense(View v)
    {
    	if(license!=null)
    	{
    		Intent intent = new Intent(this,PhotoLicenseActivity.class);
    		intent.putExtra("license", license);
    		startActivity(intent);
    	}
    }
    
    /**
     * Decodes each collage path to at most 300×300 and adds it as a movable overlay outside any
     * cell, passing a null rect for placement. Any exception returns 0, which shows a toast and
     * closes the screen.
     */
    class CollageLoadTask extends AsyncTask<Void, Void, Integer> {

        
        @Override
        protected void onPreExecute() {

            collageDialog = new ProgressDialog(EditScreen.this);
            collageDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            if (stickerPaths != null) {
                try {

                    Resources res = getResources();

                    for (int i = 0; i < stickerPaths.size(); i++) {

                        Bitmap back = null;

                        if (i < stickerPaths.size()) {
                            back = ScaledBitmapDecoder.decodeScaled(getBaseContext(), stickerPaths.get(i), 300, 300);
                        }
                        ImageOverlay ob = new ImageOverlay(back, res);

                        ob.setImagePath(stickerPaths.get(i));
                        ob.setInsideFrame(false);
                        ob.setMovable(true);
                        drawView.addImage(ob);
                        drawView.placeImageInRect(getBaseContext(), null);
                    }

                } catch (Exception e) {
                    Log.v("ERROR", e.toString());
                    return 0;
                }

            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer success) {

            if (collageDialog != null) {
                collageDialog.dismiss();

            }
            if (success == 0) {

                Toast.makeText(EditScreen.this, R.string.msg_unable_to_create_collage, Toast.LENGTH_SHORT).show();
                finish();
            } else {

                drawView.invalidate();
            }
        }

    }

   
    /**
     * Crops and saves off the UI thread. On success it opens the share screen with the saved
     * file's path, then shows an interstitial or a saved toast. The bitmap is recycled at the end
     * whatever the outcome.
     */
    public class ShareTask extends AsyncTask<Void, Void, Void> {
        Bitmap bmp;
        boolean saved = false;

        public ShareTask(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        protected void onPreExecute() {
            savingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A bitmap that is already recycled skips saving, so saved stays false and the warning
            // toast appears.
            if (bmp.isRecycled()) {
                return null;
            }

            bmp = cropToContent(bmp);

            saved = saveToGallery(bmp);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            shareResult(result);

        }

        protected void shareResult(Void result) {
            savingDialog.dismiss();

            if (saved) {
                Intent data = new Intent(EditScreen.this, ShareActivity.class);
                data.putExtra("imageUrl", savedFile.getAbsolutePath());
                EditScreen.this.startActivity(data);
                if (AdManager.isInterstitialReady(getApplication())) {
                    AdManager.showInterstitial();
                } else {
                    Toast.makeText(EditScreen.this, getString(R.string.save_msg), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(EditScreen.this, getString(R.string.save_warning), Toast.LENGTH_LONG).show();
            }
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
            super.onPostExecute(result);
        }
    }
    /**
     * Loads each sticker synchronously through ImageLoader in the background and hands each bitmap
     * to onProgressUpdate. There it is added and placed on the UI thread, using the same centring
     * as addStickerFromPath. Bitmaps that fail to load are null and are skipped.
     */
    private class StickerLoadTask extends AsyncTask<Void, Bitmap, Void>
    {
        private ArrayList<String> paths;
        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(EditScreen.this);
            loadingDialog.setTitle("Please Wait");
            loadingDialog.setMessage("Loading...");
            loadingDialog.show();
            super.onPreExecute();
        }
        public StickerLoadTask(ArrayList<String> paths)
        {
            this.paths = paths;
        }
        

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i <paths.size(); i++) {

                Bitmap back = ImageLoader.getInstance().loadImageSync(paths.get(i));
                publishProgress(back);
            }
            return null;
        }
        
        

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            Bitmap b =  values[0];
            if (b!=null) {

            StickerItem st = new StickerItem(b, getResources());
            drawView.addImage(st);
            int left = drawView.getWidth() / 2 - b.getWidth() / 2;
            int top = drawView.getHeight() / 3 - b.getHeight() / 3;
            drawView.placeImage(EditScreen.this, true, new int[] {
                    left, top
            });
            }
            super.onProgressUpdate(values);
        }



        @Override
        protected void onPostExecute(Void result) {
            if (loadingDialog != null) {
               loadingDialog.dismiss();

            }
            
            // The view is redrawn once after all stickers have been added.
            drawView.invalidate();
            super.onPostExecute(result);
        }
    }

}
