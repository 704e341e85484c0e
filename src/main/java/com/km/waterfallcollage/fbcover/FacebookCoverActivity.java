/*
 * Builds an 851 by 315 cover image: a background texture fills a ViewFacebookCover, and gallery
 * photos, stickers, rendered text images and freehand strokes are layered on it. Buttons in a
 * bottom bar open picker activities with request codes. onActivityResult routes each result to
 * texture decoding, a StickerLoadTask or a CollageImageTask; the tasks decode off the UI thread
 * and add items to the view on the UI thread. Saving draws the view into a bitmap; SaveCollageTask
 * then crops it, scales it, writes a JPEG, registers it with MediaStore and opens a share screen.
 * Tapping a sticker or photo offers to delete it, and the final back press clears temporary files
 * and image caches.
 */
package com.km.waterfallcollage.fbcover;

import com.ads.client.AdManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.multiselection.GalleryMultiSelectionActivity;
import com.km.gallerywithstickerlibrary.sticker.StickerCategoryActivity;
import com.km.share.ShareActivity;
import com.km.textartlib.TextArtConstants;
import com.km.textartlib.TextArtLibActivity;
import com.km.waterfallcollage.FrameSelectionScreen;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.constants.AppConstants;
import com.km.waterfallcollage.frame.Frame;
import com.km.waterfallcollage.frame.FrameCompositor;
import com.km.waterfallcollage.frame.FrameFactory;
import com.km.waterfallcollage.listener.BrushListener;
import com.km.waterfallcollage.listener.ColorListener;
import com.km.waterfallcollage.loader.BitmapLoadTask;
import com.km.waterfallcollage.loader.ResourceLookup;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.AppPreferences;
import com.km.waterfallcollage.util.BitmapLoader;
import com.km.waterfallcollage.util.BrushPicker;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.StickerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class FacebookCoverActivity extends Activity implements
		OnClickListener, ColorListener,BrushListener,
		ViewFacebookCover.OnTapListener {


	/**
	 * Each of the three progress dialogs is non-cancelable and shown by one AsyncTask: saving,
	 * sticker loading and collage building.
	 */
	private ProgressDialog savingDialog,collageDialog=null, stickerLoadingDialog;
	private Context appContext;
	
	String texturePath;
	/**
	 * Index into FrameFactory.uriList, as returned by the frame selection screen.
	 */
	private int frameIndex;
	private Frame selectedFrame;
	private Bitmap texture;
	private int brushSize;
	private int drawColor;
	private boolean useSavedColor;
	/**
	 * Drawable used as the first texture; it is also passed to the text art screen as
	 * "selectedTextureResId".
	 */
	private int textureResId;	
	/**
	 * The item most recently reported by the view's tap callback, or null.
	 */
	private Object selectedObject;
	private Point screenSize;
	private RelativeLayout drawingScreenLayout, stickerInfoLayout;
	private LinearLayout bottomBar;
	private ViewFacebookCover coverView;
	/**
	 * Static, so every instance shares the same effects directory handle.
	 */
	private static File outputDir;
	/**
	 * Paths returned by the gallery picker; CollageImageTask reads them in the background.
	 */
	ArrayList<String> imagePaths;
	File savedFile;
	/**
	 * Size the cover view was given by fitCoverToLayout, keeping the 851:315 ratio.
	 */
	private float scaledWidth,scaledHeight;
	/**
	 * Paths returned by the sticker screen; StickerLoadTask reads them.
	 */
	private ArrayList<String> stickerPaths;
	ImageView toolDialogImage;

	/**
	 * Frame selection and the gallery picker use the literal codes 200 and 100 instead of fields.
	 */
	private final int requestTextCode = 1100;
	private final int requestStickerCode = 1001;

	@Override
	public void onCreate(Bundle mSavedInstance) 
	{
		super.onCreate(mSavedInstance);
		setContentView(R.layout.activity_facebook_cover);
		appContext = FacebookCoverActivity.this;
		savingDialog = new ProgressDialog(appContext);
		savingDialog.setMessage(getResources().getString(R.string.msg_saving_image));
		savingDialog.setCancelable(false);
		
		
		stickerLoadingDialog = new ProgressDialog(appContext);
		stickerLoadingDialog.setMessage(getString(R.string.msg_loading_stickers));
		stickerLoadingDialog.setCancelable(false);
		
		
		
		drawingScreenLayout = (RelativeLayout) findViewById(R.id.parent_drawing_screen);
		// Hides any soft keyboard still open from the previous screen, but only if some view has
		// focus.
		View viewFocus = this.getCurrentFocus();
		if (viewFocus != null)
		{
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
		}

		// The effects directory is created up front so later writes there have a parent folder.
		outputDir = new File(AppConstants.effectsDirectory);  
		if(!outputDir.exists()){
			outputDir.mkdirs();			
		}

		
		toolDialogImage = (ImageView) findViewById(R.id.imageViewShowToolSDialog);
		toolDialogImage.setVisibility(View.VISIBLE);
		stickerInfoLayout = (RelativeLayout) findViewById(R.id.relativeLayoutActivityStickerInfo);
		coverView = (ViewFacebookCover) findViewById(R.id.sticker);
		// The brush size is restored from preferences and kept in the field, so BrushPicker opens
		// with the same value.
		coverView.setBrushSize(brushSize = AppPreferences.getBrushSize(this));
		coverView.setDrawColor(Color.parseColor("#ffffff"));
		
		// Measured sizes exist only after layout, so the cover is fitted in a one-shot global
		// layout listener that removes itself before resizing the view.
		drawingScreenLayout.getViewTreeObserver()
		.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() 
			{
				drawingScreenLayout.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
				int collageAreaWidth = coverView.getMeasuredWidth();
				int collageAreaHeight = coverView.getMeasuredHeight();
				fitCoverToLayout(851, 315, collageAreaWidth, collageAreaHeight);
				coverView.invalidate();
			}
		});
		coverView.setOnTapListener(this);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FacebookCoverActivity.this);

		// If useSavedColor is set, the saved text colour "color_2" re-colours the last text item;
		// otherwise the saved draw colour "color_1" becomes the brush colour. Both default to
		// opaque white.
		if (useSavedColor) 
		{
			addTextImage(null, preferences.getInt("color_2", 0xFFFFFFFF));
		} 
		else 
		{
			drawColor = preferences.getInt("color_1", 0xFFFFFFFF);
			coverView.setDrawColor(drawColor);
		}


		bottomBar = (LinearLayout) findViewById(R.id.layoutBottomBar);


		// Screen size bounds the random placement in addTextImage.
		screenSize = getScreenSize(((WindowManager) FacebookCoverActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		textureResId = R.drawable.waterfall0;
		// The texture is decoded with sampling; if decoding fails the view keeps no texture and
		// nothing is drawn behind the items.
		Bitmap initialTexture = FrameCompositor.decodeSampledBitmap(FacebookCoverActivity.this,textureResId);			
		if (initialTexture != null) 
		{
			coverView.setTexture(initialTexture);//setting frame
			coverView.invalidate();
		}
		
		collageDialog = new ProgressDialog(this);
		collageDialog.setTitle(getResources().getString(R.string.title_plz_wait));
		collageDialog.setCancelable(false);
		collageDialog.setMessage(getString(R.string.msg_creating_collage));


		// An interstitial is shown only when the ad manager reports one ready; otherwise nothing
		// happens.
		boolean interstitialFlag = AdManager.isInterstitialReady(getApplication());
		if(interstitialFlag)
			AdManager.showInterstitial();

	}
	
	/**
	 * Toggles the bottom bar: a visible bar slides down and is hidden, a hidden bar is shown and
	 * slides up.
	 */
	public void onClickShowToolsDialog(View v) 
	{	
		if(bottomBar.isShown())
		{
		bottomBar.setVisibility(View.GONE);
		bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));
		}
	 else
		{
		bottomBar.setVisibility(View.VISIBLE);
		bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_to_up_anim));
		}
	}
	/**
	 * Get screen size of the device.
	 * 
	 * @param display
	 *            Reference to the {@link Display}
	 * @return The screen width and height
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Point getScreenSize(final Display display) 
	{
		// Display.getSize is missing on old platforms, where calling it throws NoSuchMethodError;
		// the deprecated getWidth and getHeight are used then.
		final Point point = new Point();
		try 
		{
			display.getSize(point);
		}
		catch (NoSuchMethodError e) 
		{
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	
	/**
	 * Saving runs in SaveCollageTask so cropping, scaling and the file write stay off the UI
	 * thread.
	 */
	private void saveCollage(Bitmap collageBitmap) 
	{
		new SaveCollageTask(collageBitmap).execute();
	}
	
	private void addImageFromPath(String outPath)
	{
		// decode the file into a bitmap
		Bitmap bm = BitmapFactory.decodeFile(outPath);

		//Check if bitmap returned is null due to less memory in device
		if(bm!=null)
		{
		// The bitmap is centred: for a 800x300 view and a 200x100 bitmap the location is (400-100,
		// 150-50) = (300, 100).
		StickerItem stickerItem = new StickerItem(bm, getResources());
		coverView.addImage(stickerItem);
		final int[] stackLocation = new int[2];
		stackLocation[0] = coverView.getWidth() / 2- bm.getWidth() / 2;
		stackLocation[1] = coverView.getHeight() / 2- bm.getHeight() / 2;
		coverView.positionAtLocation(FacebookCoverActivity.this, true, stackLocation);
		coverView.invalidate();
		}
		
		
	}
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode, final Intent data) 
	{
		// Non-OK results skip all cases and only mark this activity's own result as cancelled.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch (requestCode) 
			{   
			case requestTextCode:
				// The text art screen returns the path of a rendered text image, which is added as
				// a centred sticker.
				try {//TextLayout

					if (resultCode ==Activity.RESULT_OK && data != null) 
					{
						String fileUri = data.getStringExtra("textimgurl");
						if (fileUri != null) 
						{
							addImageFromPath(fileUri);
						}
					}
					toolDialogImage.setVisibility(View.VISIBLE);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

				break;
				
			case 200://select frame/backGround

				try{
					// A missing extra throws, and the catch below leaves the current texture
					// unchanged.
					frameIndex = data.getExtras().getInt("frameindex");

					ImageLoader imageLoader = ImageLoader.getInstance();
					selectedFrame = new Frame();

					// The list is rebuilt from fallbackUris on every result, so frameIndex always
					// indexes that fixed list.
					FrameFactory.uriList.clear();
					Collections.addAll(FrameFactory.uriList, FrameFactory.fallbackUris);

					selectedFrame.setImageUrl(FrameFactory.uriList.get(frameIndex));

					if (selectedFrame != null && selectedFrame.getImageUrl().contains("drawable://")) {
						texture = FrameCompositor.decodeSampledBitmap(FacebookCoverActivity.this,ResourceLookup.resourceIdForUri(selectedFrame.getImageUrl()));					
						coverView.setTexture(texture);
						coverView.invalidate();
					} else {
						// A frame already in the ImageLoader disk cache is decoded at full size
						// (sample size 1); otherwise BitmapLoadTask fetches it and delivers it to
						// onBitmapLoaded.
						if (frameIndex != -1 
								&& imageLoader.getDiskCache().get(FrameFactory.uriList.get(frameIndex)).exists()) 
						{
							String fileUri = imageLoader.getDiskCache().get(FrameFactory.uriList.get(frameIndex)).getAbsolutePath();
							BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
							bitmapOptions.inSampleSize = 1;
							texture = BitmapFactory.decodeFile(fileUri, bitmapOptions);
							
							coverView.setTexture(texture);
							coverView.invalidate();
						} 
						else 
						{
							new BitmapLoadTask(FacebookCoverActivity.this,selectedFrame.getImageUrl(), FacebookCoverActivity.this, false).execute();
						}
					}
					texturePath=null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				break;
				
				
			case requestStickerCode://loading Sticker resource
				try {
					// The sticker screen returns a list of paths, which are decoded through ImageLoader in
					// StickerLoadTask.
					stickerPaths = data.getStringArrayListExtra("StickerpathList");
					new StickerLoadTask().execute();

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}

				break;

		case 100://loading images from gallery

			try 
			{
				imagePaths = new ArrayList<String>();
				// If the extra is absent the list becomes null and no task is started.
				if(resultCode == Activity.RESULT_OK && data!=null) 
				{
					imagePaths = data.getStringArrayListExtra("arrayImage");

					if(imagePaths != null)
					{
						new CollageImageTask().execute();
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			break;
			}
		}

		else {
			try {
				setResult(RESULT_CANCELED);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
		public void onClick(final View v) 
		{
			switch (v.getId()) 
			{
			
			// Leaving freehand mode before each tool keeps later touches from drawing strokes.
			case R.id.imageViewTexture://for frame selection			
				coverView.setFreeHandDrawMode(false);
				Intent intent = new Intent(this, FrameSelectionScreen.class);
				intent.putExtra("isCollage", false);
				intent.putExtra("isFbCover", true);
				startActivityForResult(intent, 200);
				break;
	
			case R.id.imageViewOpenImage:
				coverView.setFreeHandDrawMode(false);
				int imageCount = 0;
				// Counts only photo items; stickers and text do not count toward the limit of 15.
				for (int i = 0; i < coverView.getImages().size(); i++)
				{
					if (coverView.getImages().get(i) instanceof ImageOverlay) 
					{
						imageCount++;
					}
				}
				int maxLimit=15;
				// The check runs before picking, and the picker itself allows 1 to 10 photos per
				// round.
				if (imageCount < maxLimit) 
				{
					toolDialogImage.setVisibility(View.VISIBLE);
					bottomBar.setVisibility(View.GONE);
					Intent actionBarPickIntent = new Intent().setClass(FacebookCoverActivity.this,GalleryMultiSelectionActivity.class);
					actionBarPickIntent.putExtra(GalleryExtras.EXTRA_TITLE,getString(R.string.msg_min_1_and_max_10_photos));
					actionBarPickIntent.putExtra(GalleryExtras.EXTRA_DONE_BUTTON_DRAWABLE,R.drawable.selector_done_btn);
					actionBarPickIntent.putExtra(GalleryExtras.EXTRA_ALLOW_MULTIPLE, true);
					actionBarPickIntent.putExtra(GalleryExtras.EXTRA_MIN_SELECTION, 1);
					actionBarPickIntent.putExtra(GalleryExtras.EXTRA_MAX_SELECTION, 10);
					actionBarPickIntent.putExtra("isfilmstrip", false);
					actionBarPickIntent.putExtra("multi_selection", true);
					actionBarPickIntent.putExtra("max", 10);
					actionBarPickIntent.putExtra("isFbCover", true);
					startActivityForResult(actionBarPickIntent, 100);
				}
				else
				{
					Toast.makeText(appContext,getString(R.string.msg_onClick_add_photo_onFreeForm_img_limit),Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.imageViewAddText:
				bottomBar.setVisibility(View.GONE);
				coverView.setFreeHandDrawMode(false);
				toolDialogImage.setVisibility(View.VISIBLE);
				coverView.setFreeHandDrawMode(false);
				Intent bIntent = new Intent(FacebookCoverActivity.this,TextArtLibActivity.class);
				bIntent.putExtra(TextArtConstants.EXTRA_SHOW_TEXTURE,true);
				bIntent.putExtra("IS_LIST_ITEM_SELECTED", false);
				bIntent.putExtra("selectedTextureResId", textureResId);
				startActivityForResult(bIntent, requestTextCode);

				break;
				
				// Freehand mode is on before the picker opens; the picker reports back through
				// onColorChanged and onBrushSizeChanged.
				case R.id.imageViewDrawFreehand://Use to pick start drawing/free hand drawing
					bottomBar.setVisibility(View.GONE);
					coverView.setFreeHandDrawMode(true);
					try {
						new BrushPicker(FacebookCoverActivity.this,brushSize,drawColor).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case R.id.imageViewSticker:
					bottomBar.setVisibility(View.GONE);
					toolDialogImage.setVisibility(View.VISIBLE);
					coverView.setFreeHandDrawMode(false);
					Intent stickerIntent = new Intent(
							FacebookCoverActivity.this,
							StickerCategoryActivity.class);
					startActivityForResult(stickerIntent, requestStickerCode);

					break;
			case R.id.imageViewSave:
				bottomBar.setVisibility(View.GONE);
				// When the view reports nothing to save, a toast explains instead of capturing.
				if(coverView.canSave())
				{
				coverView.setFreeHandDrawMode(false);
				// captureMode is true only while the view is drawn into the bitmap, and is reset
				// before the result is checked.
				coverView.captureMode = true;
				Bitmap collageImage = captureCollage();
				coverView.captureMode = false;
				if(collageImage!=null)
					saveCollage(collageImage);
				else
					Toast.makeText(FacebookCoverActivity.this, R.string.msg_save_collage_disk_space_error, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this,getString(R.string.toast_msg_save_clicked),Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}

	public void onClickCloseHint(final View v) {
		stickerInfoLayout.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Formats the colour as eight hex digits with alpha first, e.g. opaque red 0xFFFF0000 gives
	 * "#FFFF0000".
	 */
	private String toHexColor(final int color) {
		return String.format("#%08X", color & 0xFFFFFFFF);
	}

	private Bitmap captureCollage() 
	{
		Bitmap b = null;
		try {
			// The bitmap matches the view's current size; an OutOfMemoryError is turned into a
			// toast and a null result.
			b = Bitmap.createBitmap(coverView.getWidth(),coverView.getHeight(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError oom) {
			Toast.makeText(this, R.string.msg_save_collage_disk_space_error, Toast.LENGTH_LONG).show();
			return null;
		}
		Canvas cv = new Canvas(b);
		// Drawing the view onto the canvas renders the texture and every item as they appear on
		// screen.
		coverView.draw(cv);
		return b;
	}

	/**
	 * Finds the bounding box of pixels whose ARGB value is not zero, scanning every pixel column
	 * by column, and crops to it.
	 */
	private Bitmap cropToContent(final Bitmap source) 
	{
		int cropLeft = source.getWidth();
		int cropTop = source.getHeight();
		int cropRight = 0;
		int cropBottom = 0;
		for (int x = 0; x < source.getWidth(); x++) {
			for (int y = 0; y < source.getHeight(); y++) {
				int c = source.getPixel(x, y);
				// For example, if only (2,3) and (5,7) are non-zero, the box is left 2, right 5,
				// top 3, bottom 7, giving a 4 by 5 crop.
				if (c != 0) {
					if (cropTop > y) 
					{
						cropTop = y;
					}
					if (cropBottom < y) 
					{
						cropBottom = y;
					}
					if (cropLeft > x) 
					{
						cropLeft = x;
					}
					if (cropRight < x) 
					{
						cropRight = x;
					}
				}
			}
		}
		int cropWidth = cropRight - cropLeft + 1;
		int cropHeight = cropBottom - cropTop + 1;
		// If no pixel is non-zero, the width or height is not positive and the source is returned
		// unchanged.
		if (cropWidth > 0 && cropHeight > 0) 
		{
			return Bitmap.createBitmap(source, cropLeft, cropTop, cropWidth,cropHeight);
		}
		return source;
	}
	private void addTextImage(String defaultText, int defaultColor) 
	{
		Random ran = new Random();
		// Random position inside the screen: on 1080x1920, x lies in 270..979 and y in 480..1819.
		int minW = (int) (screenSize.x * (0.25));
		int minH = (int) (screenSize.y * (0.25));
		int maxW = screenSize.x - minW - 100;
		int maxH = screenSize.y - minH - 100;
		int x = ran.nextInt(maxW) + minW;
		int y = ran.nextInt(maxH) + minH;
		Resources res = getResources();
		// Acts only when the last item in the view is a DecorItem; any other last item leaves the
		// view unchanged.
		if (coverView.getImages().size() > 0) {
			Object o = coverView.getImages().get(coverView.getImages().size() - 1);
			if (o instanceof DecorItem) {
				int color = 0;
				// A zero colour or null text keeps the value of the existing item.
				if (defaultColor == 0) {
					color = ((DecorItem) o).getColor();
				} else {
					color = defaultColor;
				}
				String text = null;
				if (defaultText == null) {
					text = ((DecorItem) o).getText();
				} else {
					text = defaultText;
				}
				// The old item is replaced by a new DecorItem with the same font, size and zoom
				// state, so only colour or text changes.
				DecorItem textImage = (DecorItem) o;
				String font = textImage.getFont();
				String colorHex = toHexColor(color);
				int textSize = (int) textImage.getTextSize();
				ImageOverlay.ZoomState deltaZoom = textImage.getZoomState();
				coverView.getImages().remove(o);
				DecorItem ni = new DecorItem(text, font, textSize, color,colorHex, res, getBaseContext());
				ni.setIncludedInCollage(true);
				ni.setUploadable(true);
				coverView.addImage(ni);
				RectF rf = new RectF(x, y - 50, x + 100, y);
				// The new item is placed in a 100 by 50 box ending at the random point, then its
				// old zoom state is applied.
				coverView.positionInRect(FacebookCoverActivity.this, rf);
				if (deltaZoom != null) {
					ni.setZoomState(deltaZoom);
				}
				coverView.invalidate();
			}
		}
	}
	

	/**
	 * Callback from BitmapLoadTask; a null result leaves the current texture in place.
	 */
	@Override
	public void onBitmapLoaded(final Bitmap result) 
	{
		if (result != null) 
		{
			texture = result;
			coverView.setTexture(texture);
			coverView.invalidate();
		}

	}

	@Override
	public void onObjectSelected(final Object object, final CollageItemTouch.TouchPoint point) 
	{
		// The selection is replaced on every tap, including taps that report null.
		selectedObject = null;
		selectedObject = object;
		if (object != null) 
		{
			if(bottomBar.isShown())
			{
			bottomBar.setVisibility(View.GONE);
			bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));
			}
			
			// Only photos and stickers offer deletion; other item types just become the selection.
			if (selectedObject instanceof StickerItem || selectedObject instanceof ImageOverlay) 
			{
				showDeleteDialog(selectedObject,point );
			} 
		}
	}
	
	/**
	 * The buttons are wired after the dialog is shown; "Yes" removes the item from the view and
	 * both buttons close the dialog.
	 */
	private void showDeleteDialog(final Object item,final CollageItemTouch.TouchPoint point) 
	{
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FacebookCoverActivity.this);
		LayoutInflater layoutInflater = getLayoutInflater();
		final View dialogView = layoutInflater.inflate(R.layout.layout_dialog, null, false);

		dialogBuilder.setView(dialogView);

		final Button yesBtn = (Button) dialogView.findViewById(R.id.buttonDialogYes);
		final Button noBtn 	= (Button) dialogView.findViewById(R.id.buttonDialogNo);

		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		yesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				coverView.removeImage(item);
				dialog.dismiss();
			}
		});

		noBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Decodes a drawable and adds it as a centred sticker, as addImageFromPath does for files.
	 */
	public void onResourceSelected(final int resId) 
	{
		//gets Bitmap for onSelectResource
		Bitmap bitmap = null;
		bitmap = BitmapFactory.decodeResource(getResources(), resId);
		if (bitmap != null) 
		{
			StickerItem stickerItem = new StickerItem(bitmap, getResources());
			coverView.addImage(stickerItem);
			final int[] stackLocation = new int[2];
			stackLocation[0] = coverView.getWidth() / 2- bitmap.getWidth() / 2;
			stackLocation[1] = coverView.getHeight() / 2- bitmap.getHeight() / 2;
			coverView.positionAtLocation(FacebookCoverActivity.this, true, stackLocation);
			coverView.invalidate();

		} 

	}

	/**
	 * The first back press only hides an open bottom bar. With the bar hidden, the activity clears
	 * cutDirectory, the images and the ImageLoader caches, then finishes.
	 */
	@Override
	public void onBackPressed() 
	{
		// Freehand mode is turned off on every back press, whether or not the screen closes.
		coverView.setFreeHandDrawMode(false);
		if(bottomBar.isShown())
		{
		bottomBar.setVisibility(View.GONE);
		bottomBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.top_to_bottom_anim));
		toolDialogImage.setVisibility(View.VISIBLE);
		}
		else
		{
		boolean interstitialFlag=AdManager.isInterstitialReady(getApplication());
		if(interstitialFlag)
			AdManager.showInterstitial();

		// Cleanup runs in this order before finish: temporary cut files, the view's items, then
		// ImageLoader's disk cache, running tasks and memory cache.
		deleteRecursive(new File(AppConstants.cutDirectory));
		coverView.clearImages();
		ImageLoader.getInstance().clearDiskCache();
		ImageLoader.getInstance().stop();
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		finish();
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a directory that is not empty;
	 * failures are ignored.
	 */
	void deleteRecursive(File fileOrDirectory) 
	{
		if (fileOrDirectory.isDirectory()) 
		{
			File[] children = fileOrDirectory.listFiles();

			for(File child : children)
				deleteRecursive(child);
		}

		fileOrDirectory.delete();
	}



	/**
	 * Fits a width by height ratio inside the area and centres it with equal margins.
	 */
	private void fitCoverToLayout(final float width,final float height, final float collageAreaWidth,final float collageAreaHeight) 
	{
		LayoutParams coverParams = (LayoutParams) coverView.getLayoutParams();
		scaledWidth = (width / height) * collageAreaHeight;
		scaledHeight = collageAreaHeight;
		// Example: an 851x315 cover in a 1080x800 area gives 2161 by 800, which is too wide, so it
		// becomes 1080 by about 399.8 with top and bottom margins of 200.
		if (scaledWidth > collageAreaWidth) {
			scaledWidth = collageAreaWidth;
			scaledHeight = (height / width) * collageAreaWidth;
		}

		coverParams.leftMargin = (int) ((collageAreaWidth - scaledWidth) / 2);
		coverParams.topMargin = (int) ((collageAreaHeight - scaledHeight) / 2);
		coverParams.rightMargin = (int) ((collageAreaWidth - scaledWidth) / 2);
		coverParams.bottomMargin = (int) ((collageAreaHeight - scaledHeight) / 2);

		coverParams.width = (int) scaledWidth;
		coverParams.height = (int) scaledHeight;
		coverView.setLayoutParams(coverParams);
	}
	
	/**
	 * The colour applies to new strokes only and is not saved to preferences here.
	 */
	@Override
	public void onColorChanged(int color) 
	{
		drawColor = color;
		coverView.setDrawColor(drawColor);
		toolDialogImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBrushSizeChanged(int size) 
	{
		// The size is saved so the next onCreate restores it.
		brushSize = size;
		AppPreferences.saveBrushSize(this, brushSize);
		coverView.setBrushSize(size);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private boolean saveToGallery(Bitmap mainBitmap)
	{
		File saveDir = getCameraDirectory();
		if (!saveDir.exists()) 
		{
			saveDir.mkdirs();
		}
		
		// Names are "waterfalls" plus the current milliseconds plus ".jpg", so saves a millisecond
		// apart get different files.
		String fileName="waterfalls";		
		long millis=System.currentTimeMillis();
		fileName=fileName+millis+".jpg";

		savedFile= new File(saveDir, fileName);
		// The authority is the package name plus ".fileProvider" and has to match a provider
		// declared by the app.
		Uri fileProviderUri = FileProvider.getUriForFile(FacebookCoverActivity.this, appContext.getPackageName()+".fileProvider", savedFile);

		// try-with-resources closes the stream; any failure in writing or registering returns
		// false.
		try (FileOutputStream fileOutputStream = new FileOutputStream(savedFile))
		{
			mainBitmap.compress(CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			// Adding the file to media content

			ContentValues values = new ContentValues();
			// The file path and modification time are recorded so the gallery lists the image.
			values.put(MediaStore.Images.Media.DATA, savedFile.getPath());
			values.put(MediaStore.Images.Media.DATE_TAKEN, savedFile.lastModified());

			FacebookCoverActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
			FacebookCoverActivity.this.getContentResolver().notifyChange(fileProviderUri,null);
		} 
		catch (Exception e) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Picks the folder for saves: DCIM/Camera if it exists, else the DCIM subfolder with the most
	 * entries, else the public Pictures folder.
	 */
	public File getCameraDirectory()
	{
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File file = new File(dir, "Camera");
		if (file.exists() && file.isDirectory()) 
		{
			return file;
		}
		File storageDir=null;
		File[] list=dir.listFiles();
		int maxCount=0;
		if(list!=null && list.length>0){
			for(File folder:list){
				if(folder.isDirectory()){
					if(folder.listFiles()!=null && folder.listFiles().length>maxCount){
						// ".thumbnails" and "Facebook" are skipped in any letter case; the strict
						// greater-than keeps the first folder on ties and never picks an empty
						// one.
						if(folder.getName().equalsIgnoreCase(".thumbnails")){

						}
						else if(folder.getName().equalsIgnoreCase("Facebook")){

						}
						else {				
							storageDir=folder;	
							maxCount=folder.listFiles().length;
						}
					}
				}
			}
		}

		if (storageDir != null)
		{
			return storageDir;
		}

		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}
	
	/**
	 * Shows the saving dialog, processes and writes the bitmap in the background, then opens the
	 * share screen on success.
	 */
	public class SaveCollageTask extends AsyncTask<Void, Void, Void> 
	{
		Bitmap collageBitmap;
		boolean savedOk = false;
		
		public SaveCollageTask(Bitmap collageBitmap)
		{
			this.collageBitmap = collageBitmap;
		}
		
		@Override
		protected void onPreExecute() 
		{
			savingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			//creates Bitmap for saving
			if (collageBitmap.isRecycled()) 
			{
				return null;
			}
			collageBitmap = cropToContent(collageBitmap);
			// The crop is scaled to exactly 851 by 315 whatever its aspect ratio.
			collageBitmap =Bitmap.createScaledBitmap(collageBitmap, 851, 315, true);
			savedOk = saveToGallery(collageBitmap);

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			savingDialog.dismiss();
			
			if(savedOk)
			{
				// On success the share screen gets the saved file path; the "saved" toast appears
				// only when no interstitial is shown.
				Intent shareIntent = new Intent(FacebookCoverActivity.this, ShareActivity.class);
				shareIntent.putExtra("imageUrl", savedFile.getAbsolutePath());
				startActivity(shareIntent);

				boolean interstitialFlag = AdManager.isInterstitialReady(getApplication());
				if (interstitialFlag)
				{
					AdManager.showInterstitial();
				} 
				else 
				{
					Toast.makeText(FacebookCoverActivity.this, getString(R.string.save_msg),Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(FacebookCoverActivity.this, getString(R.string.save_warning),Toast.LENGTH_LONG).show();
			
			// The final bitmap is recycled after the write, since nothing else uses it.
			if (collageBitmap != null) 
			{
				collageBitmap.recycle();
				collageBitmap = null;
			}

			super.onPostExecute(result);
		}
	}
	
	/**
	 * Decodes each sticker path with ImageLoader in the background and adds each one that decodes
	 * to the view; paths that fail are skipped.
	 */
	class StickerLoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() 
		{
			stickerLoadingDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			if(stickerPaths!=null) 
			{
				for (int i = 0; i < stickerPaths.size(); i++) 
				{
					Bitmap bitmap = null;
					bitmap = ImageLoader.getInstance().loadImageSync(stickerPaths.get(i));
					if (bitmap != null) 
					{
						StickerItem stickerItem = new StickerItem(bitmap, getResources());
						final int[] stackLocation = new int[2];
						// Stickers are centred on the cover view.
						stackLocation[0] = coverView.getWidth() / 2 - bitmap.getWidth() / 2;
						stackLocation[1] = coverView.getHeight() / 2 - bitmap.getHeight() / 2;
						// The view's list is changed on the UI thread, where it is drawn.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								coverView.addImage(stickerItem);
								coverView.positionAtLocation(FacebookCoverActivity.this, true, stackLocation);
							}
						});
					}
					bitmap = null;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// The view is redrawn once after all queued additions.
			if(stickerLoadingDialog.isShowing())
			{
				stickerLoadingDialog.dismiss();
			}
			bottomBar.setVisibility(View.GONE);
			coverView.invalidate();
			
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Decodes each picked photo scaled to the view size and adds it to the view as an
	 * ImageOverlay.
	 */
	class CollageImageTask extends AsyncTask<Void, Void, Integer> 
	{
		@Override
		protected void onPreExecute() 
		{
			collageDialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) 
		{
			if (imagePaths != null) 
			{
				try 
				{
					Resources res = getResources();

					int collageSize = imagePaths.size();
					for (int i = 0; i < collageSize; i++) 
					{
						Bitmap bitmap = null;
		
						// Loads at most the number of paths counted before the loop.
						if(i< imagePaths.size())
							bitmap = BitmapLoader.loadBitmap(appContext, coverView.getWidth(),coverView.getHeight(), true, null,imagePaths.get(i));

						// The first photo that fails to decode stops the loop: e.g. with five
						// paths and the third failing, only the first two are added.
						if(bitmap == null)
						{
							int imageCount = 0;
							for (int j = 0; j < coverView.getImages().size(); j++)
							{
								if (coverView.getImages().get(j) instanceof ImageOverlay) 
								{
									imageCount++;
								}
							}

							// no existing image is replaced when loading fails
							int reqReplaceCount = imageCount * 0;

							int decreaseSize = 0;
							for (int j = 0; j < coverView.getImages().size() && decreaseSize < reqReplaceCount; j++) 
							{
								if (coverView.getImages().get(j) instanceof ImageOverlay) 
								{
									ImageOverlay img = (ImageOverlay) coverView.getImages().get(j);
									coverView.recycleImage(img);
									decreaseSize++;
									coverView.removeImage(coverView.getImages().get(j));
								}
							}

							System.gc();
							break;
						}
						
						if (bitmap != null) 
						{
							ImageOverlay newImageToStick = new ImageOverlay(bitmap, res);
							newImageToStick.setImagePath(imagePaths.get(i));
							// Photos are marked as part of the collage but not uploadable, unlike
							// text items.
							newImageToStick.setUploadable(false);
							newImageToStick.setIncludedInCollage(true);

							// The view's list is changed on the UI thread, where it is drawn.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									coverView.addImage(newImageToStick);
									// A null rectangle lets the view choose where the photo goes.
									coverView.positionInRect(FacebookCoverActivity.this, null);
								}
							});

						}
					}

				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					// Any exception returns 0, which shows the "unable to create collage" toast;
					// otherwise the result is 1.
					return 0;
				}
			}
			
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) 
		{
			if(collageDialog!=null)
				collageDialog.dismiss();
			
			if(result==0)
			{
				Toast.makeText(FacebookCoverActivity.this, R.string.msg_unable_to_create_collage, Toast.LENGTH_SHORT).show();
			}
			else 
			{
				System.gc();
				coverView.invalidate();
			}
		}
	}

	@Override
	protected void onDestroy() 
	{
		// The view frees its resources before the activity is torn down.
		coverView.releaseResources();
		super.onDestroy();
	}
}
