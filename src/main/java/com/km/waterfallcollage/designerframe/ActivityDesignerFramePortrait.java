/*
 * Shows a designer frame chosen by the launching intent and lets the user fill its two shapes with
 * gallery photos, then saves the result as a JPEG. setupViews sets frameLayout and starts
 * FrameLoaderTask, which later hands the frame and shape images to the draw view. A shape button
 * stores selectedShapeIndex and opens the gallery; onActivityResult then decodes the picked file
 * in the background and places it in that shape's bounds. Saving renders the view, crops the
 * transparent border, writes the file, registers it with the media store and opens the share
 * screen with savedFile's path.
 */
package com.km.waterfallcollage.designerframe;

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
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ads.client.AdManager;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.share.ShareActivity;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.frame.FrameCompositor;
import com.km.waterfallcollage.textoverimageview.DrawViewForDesignerFrame;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.AppPreferences;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.ScaledBitmapDecoder;
import com.km.waterfallcollage.util.StickerItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Handles the save click, shape-button clicks coming from the draw view and taps on items already
 * placed in it.
 */
public class ActivityDesignerFramePortrait extends Activity implements View.OnClickListener, DrawViewForDesignerFrame.OnButtonClickListener, DrawViewForDesignerFrame.OnTapListener
{
	/**
	 * Index into the DesignerFrameData arrays, taken from the intent; FrameLoaderTask reads it
	 * directly to pick the frame and mask resources.
	 */
	private int frameIndex = 0;
	/**
	 * Value from waterfallIds at frameIndex; it is given to the draw view and used to look up both
	 * shapes' bounds.
	 */
	private int frameLayout = 0;

	private int lastFrameIndex = -1;

	private DrawViewForDesignerFrame drawView;
	/**
	 * Assigned by writeCollageToFile before the write begins, so it always names the latest
	 * attempt; the share screen receives its absolute path.
	 */
	private File savedFile;
	private ProgressDialog progressDialog;
	/**
	 * 0 selects the A bounds and any other value the B bounds; onButtonClick sets it before the
	 * gallery opens, and the photo added later reads it.
	 */
	private int selectedShapeIndex;

	private View shapeSelectionLayout;
	private Point screenSize;
	/**
	 * Photos the frame needs, from the intent and 2 by default; saving goes ahead only when the
	 * ImageOverlay count equals it exactly.
	 */
	int requiredPhotoCount;
	/**
	 * Recomputed from scratch on every save click.
	 */
	int overlayImageCount;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_designer_frame_landscape);
		overlayImageCount = 0;
		// Shared dialog that SaveCollageTask shows before the background work and dismisses
		// afterwards.
		progressDialog = new ProgressDialog(ActivityDesignerFramePortrait.this);
		progressDialog.setMessage(getResources().getString(R.string.msg_saving_image));
		progressDialog.setCancelable(false);
		shapeSelectionLayout = findViewById(R.id.layoutShapeselection);

		setupViews();

		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
	}

	@Override public void onBackPressed()
	{
		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
		super.onBackPressed();
	}

	/**
	 * When Display.getSize is missing at run time, the NoSuchMethodError is caught and the older
	 * getWidth and getHeight values fill the same Point.
	 */
	@SuppressLint("NewApi") @Deprecated private static Point getDisplaySize(final Display display)
	{
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	private void setupViews()
	{
		final WindowManager mng = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Used later to cap decoded photos at half the screen width and height.
		screenSize = getDisplaySize(mng.getDefaultDisplay());

		drawView = (DrawViewForDesignerFrame) findViewById(R.id.drawViewForDesigner);
		drawView.setFreeHandDrawMode(false);
		drawView.setOnTapListener(this);
		drawView.setOnButtonClickListener(this);

		// Placeholder for the add-photo buttons, decoded at its raw pixel size with no density
		// scaling.
		final Bitmap bmp = loadBitmap(R.drawable.btn_addphoto, false);

		frameIndex = getIntent().getIntExtra("frameindex", 0);
		requiredPhotoCount = getIntent().getIntExtra("fnumberofPhotoSelection", 2);
		// A frameIndex outside waterfallIds throws ArrayIndexOutOfBoundsException here, before any
		// loading starts.
		frameLayout = DesignerFrameData.waterfallIds[frameIndex];
		drawView.setLayout(frameLayout);
		FrameLoaderTask frameLoaderTask = new FrameLoaderTask();
		frameLoaderTask.execute(frameIndex);
		// This runs while the frame is still loading in the background, so the frame bitmap
		// arrives later through setBitmap.
		drawView.configureLayout(frameLayout, bmp, screenSize);
	}

	/**
	 * Request code 1 matches openGallery, and the picked file arrives in the "path" extra. Any
	 * exception thrown while adding becomes a false result, and the user sees a toast instead of a
	 * crash.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK){
			final String path = data.getStringExtra("path");
			if (path != null)
			{
				new AsyncTask<String, Void, Boolean>()
				{
					ProgressDialog dialog;

					@Override protected Boolean doInBackground(String... params)
					{
						try
						{
							return addPhotoToCollage(params[0]);
						} catch (Exception e)
						{
							Log.v("KM", "Error while adding", e);
						}
						return false;
					}

					@Override protected void onPreExecute()
					{
						dialog = new ProgressDialog(ActivityDesignerFramePortrait.this);
						dialog.setMessage(getResources().getString(R.string.msg_loading_pic));
						dialog.setCancelable(false);
						dialog.show();
					}

					@Override protected void onPostExecute(Boolean added)
					{
						dialog.dismiss();
						drawView.invalidate();
						if (!added)
						{
							Toast.makeText(ActivityDesignerFramePortrait.this, getString(R.string.image_cannot_loaded), Toast.LENGTH_LONG).show();
						}
					}
				}.execute(path);
			} else
			{
				Toast.makeText(getApplicationContext(), R.string.msg_load_photo_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs on the background thread; only the view changes are posted to the UI thread, so true
	 * means the item was handed off, not that it is already drawn. Example: a bounds row of {300,
	 * 400, 200, 100} gives the rectangle 200,350 to 400,450.
	 */
	private boolean addPhotoToCollage(String path)
	{
		// Bounds of the selected shape: center x, center y, width, height
		float bounds[][];
		if(selectedShapeIndex==0)
		{
			bounds = DesignerFrameData.getFrameBoundsA(frameLayout);
		}
		else
		{
			bounds = DesignerFrameData.getFrameBoundsB(frameLayout);
		}
		// Only the first row of the bounds array is read.
		final float x = bounds[0][0];
		final float y = bounds[0][1];
		final float width = bounds[0][2];
		final float height = bounds[0][3];
		RectF rectF = new RectF(x-(width/2), y-(height/2), x+(width/2), y+(height/2));
		// A null bitmap here makes the method return false, which shows the cannot-load toast.
		final Bitmap bitmapToAdd = ScaledBitmapDecoder.decodeScaled(ActivityDesignerFramePortrait.this, path, screenSize.x/2, screenSize.y/2);

		// The item keeps the unmapped rectF as its frame rect, while the mapped r goes to
		// applyResourcesToLast.
		final RectF r = drawView.mapRect(rectF);
		if (bitmapToAdd != null)
		{
			final Resources res = getResources();
			final ImageOverlay item = new ImageOverlay(bitmapToAdd, res, true);
			item.setFrameRect(rectF);
			item.setImagePath(path);
			item.setInsideFrame(true);
			item.setSelected(false);
			// The view is changed on the UI thread, where it is drawn.
			runOnUiThread(new Runnable() {
				@Override public void run()
				{
					drawView.addItem(item);
					drawView.applyResourcesToLast(getBaseContext(), r);
					// Hides the selected shape's placeholder text now that a photo fills it.
					drawView.hideTextItem(selectedShapeIndex);
				}
			});
			return true;
		} else
		{
			return false;
		}
	}

	@Override public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.imgViewSave:
			{
				overlayImageCount = 0;
				// Only ImageOverlay items count, so decor and sticker items do not help reach the
				// required number. Example: required 2 with one photo placed shows the
				// save-clicked toast.
				for(int index=0;index < drawView.getImages().size();index++)
				{
					if(drawView.getImages().get(index) instanceof  ImageOverlay)
						overlayImageCount = overlayImageCount + 1;
				}
				shapeSelectionLayout.setVisibility(View.GONE);
					if(requiredPhotoCount == overlayImageCount) {
						drawView.setFreeHandDrawMode(false);
						// previewMode stays true only for the synchronous capture and is reset
						// right after it.
						drawView.previewMode = true;
						final Bitmap bmp = captureCollage();
						drawView.previewMode = false;

						try {
							saveCollage(bmp);
						} catch (FileNotFoundException e) {
							Toast.makeText(this, R.string.msg_save_disk_space_error, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,getString(R.string.toast_msg_save_clicked),Toast.LENGTH_LONG).show();
					}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Renders the view at its current size into a new ARGB_8888 bitmap; a zero width or height
	 * makes createBitmap throw IllegalArgumentException.
	 */
	private Bitmap captureCollage()
	{
		final Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawView.draw(canvas);
		return bitmap;
	}

	private void saveCollage(Bitmap bitmap) throws FileNotFoundException
	{
		SaveCollageTask saveCollageTask = new SaveCollageTask(bitmap);
		saveCollageTask.execute();
	}

	/**
	 * Crops and writes the captured bitmap off the UI thread, then reports the result and releases
	 * the bitmap on the UI thread.
	 */
	public class SaveCollageTask extends AsyncTask<Void, Integer, Void>
	{
		Bitmap bmp;
		boolean saveSucceeded = false;

		public SaveCollageTask(Bitmap bmp)
		{
			this.bmp = bmp;
		}

		@Override protected void onPreExecute()
		{
			progressDialog.show();
		}

		@Override protected Void doInBackground(Void... unused)
		{
			// A bitmap that is already recycled skips the work, so saveSucceeded stays false and
			// the warning toast appears.
			if (bmp.isRecycled()) return null;

			// The field is replaced by the cropped bitmap, so the bitmap recycled afterwards is
			// the cropped one.
			bmp = cropToContent(bmp);
			saveSucceeded = writeCollageToFile(bmp);

			return null;
		}

		@Override protected void onPostExecute(Void unused)
		{
			progressDialog.dismiss();
			if (saveSucceeded)
			{
				// The ad is shown after the share screen starts; the saved-message toast appears
				// only when no ad is ready.
				Intent shareIntent = new Intent(ActivityDesignerFramePortrait.this, ShareActivity.class);
				shareIntent.putExtra("imageUrl", savedFile.getAbsolutePath());
				startActivity(shareIntent);
				if (AdManager.isInterstitialReady(getApplication())) {
					AdManager.showInterstitial();
				}else {
					Toast.makeText(ActivityDesignerFramePortrait.this, getString(R.string.save_msg), Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(ActivityDesignerFramePortrait.this, getString(R.string.save_warning), Toast.LENGTH_LONG).show();
			}
			// Recycled on both success and failure once the file has been written or abandoned.
			if (bmp != null)
			{
				bmp.recycle();
				bmp = null;
			}
			super.onPostExecute(unused);
		}
	}

	/**
	 * Names the file from the current time in milliseconds, writes it at JPEG quality 100, then
	 * adds a media store row and sends a change notification for its FileProvider URI. Any
	 * exception inside the try block is logged and returns false.
	 */
	private boolean writeCollageToFile(Bitmap bitmap)
	{
		final File directory = getSaveDirectory();
		final String filename = "Taj" + System.currentTimeMillis() + ".jpg";
		savedFile = new File(directory, filename);
		final Uri outputUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", savedFile);
		try (final FileOutputStream out = new FileOutputStream(savedFile))
		{
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			// Register the saved image with the media store
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, savedFile.getPath());
			// lastModified is read after the flush, so DATE_TAKEN holds the write time in
			// milliseconds.
			values.put(MediaStore.Images.Media.DATE_TAKEN, savedFile.lastModified());
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			getContentResolver().notifyChange(outputUri, null);
			return true;
		} catch (Exception e)
		{
			Log.v("KM", "Error saving collage", e);
		}
		return false;
	}
	
	/**
	 * Prefers DCIM/Camera. Otherwise it takes the DCIM subfolder with the most entries, leaving
	 * out the two names listed, and if none qualifies it uses the public Pictures folder. Example:
	 * subfolders holding 5 and 12 entries give the one with 12; because the comparison is strict,
	 * the first folder found wins a tie, and empty folders are never picked since maxFiles starts
	 * at 0.
	 */
	public File getSaveDirectory()
	{
		final File extBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		final File cameraFolder = new File(extBase, "Camera");
		if (cameraFolder.exists() && cameraFolder.isDirectory())
		{
			return cameraFolder;
		} else
		{
			// Fall back to the DCIM folder holding the most files
			final File[] files = extBase.listFiles();
			int maxFiles = 0;
			File maxFolder = null;
			if (files != null && files.length > 0)
			{
				for (final File file : files)
				{
					if (file.isDirectory() && file.listFiles() != null && file.listFiles().length > maxFiles && !file.getName().equalsIgnoreCase(".thumbnails") && !file.getName().equalsIgnoreCase("Facebook"))
					{
						maxFiles = file.listFiles().length;
						maxFolder = file;
					}
				}
			}
			if (maxFolder != null) return maxFolder;
			
		}
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	// Trims the fully transparent border around the drawn content
	private Bitmap cropToContent(Bitmap bitmap)
	{
		// Reads every pixel with getPixel, so the cost grows with width times height. Example: a
		// 100x80 bitmap whose content spans x 10..89 and y 5..74 becomes an 80x70 copy taken from
		// (10,5).
		int topMost = bitmap.getHeight();
		int bottomMost = 0;
		int leftMost = bitmap.getWidth();
		// A pixel value of 0 is fully transparent black, so any visible pixel, including opaque
		// black, counts as content. If no pixel qualifies, topMost stays at the height and
		// bottomMost at 0, so targetHeight is not positive and the bitmap is returned unchanged.
		int rightMost = 0;
		for (int i = 0; i < bitmap.getWidth(); i++)
		{
			for (int j = 0; j < bitmap.getHeight(); j++)
			{
				int color = bitmap.getPixel(i, j);
				if (color != 0)
				{
					if (topMost > j)
						topMost = j;
					if (bottomMost < j)
						bottomMost = j;
					if (leftMost > i)
						leftMost = i;
					if (rightMost < i)
						rightMost = i;
				}
			}
		}
		final int targetWidth = rightMost - leftMost + 1;
		final int targetHeight = bottomMost - topMost + 1;
		if (targetWidth > 0 && targetHeight > 0)
		{
			return Bitmap.createBitmap(bitmap, leftMost, topMost, targetWidth, targetHeight);
		} else
		{
			return bitmap;
		}
	}

	/**
	 * Each stop resets the stored text, the text color -1 (every bit set, opaque white as ARGB),
	 * the font size position and the font face position.
	 */
	@Override protected void onStop()
	{
		AppPreferences.setText(this, "Acme");
		AppPreferences.setTextColor(this, -1);
		AppPreferences.setFontSizePosition(this, 0);
		AppPreferences.setFontFacePosition(this, 0);
		super.onStop();
	}

	/**
	 * RGB_565 drops alpha and halves memory per pixel; when scale is false, inScaled stops density
	 * scaling. Any exception is logged and null is returned.
	 */
	private Bitmap loadBitmap(int id, boolean scale)
	{
		Bitmap bitmap = null;
		try
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			if (scale) options.inScaled = true;
			else options.inScaled = false;
			bitmap = BitmapFactory.decodeResource(getResources(), id, options);
		} catch (Exception e)
		{
			Log.v("KM", "Error Getting Bitmap ", e);
			return null;
		}
		return bitmap;
	}

	/**
	 * Request code 1 is the one onActivityResult checks; the extras ask the gallery for its
	 * portrait designer mode.
	 */
	private void openGallery()
	{
		try
		{
			Intent intent = new Intent(this, GalleryTabActivity.class);
			intent.putExtra("isLandscape", false);
			intent.putExtra("designerscreen", true);
			startActivityForResult(intent, 1);
		} catch (final Exception e)
		{
			Log.v("KM", "Error launching Gallery App", e);
			Toast.makeText(this, R.string.msg_gallery_app_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the shape index is kept. It must be stored before the gallery returns, because
	 * addPhotoToCollage reads it then.
	 */
	@Override public void onButtonClick(int buttonNumber, int frameNumber, int shapeNumberSelected)
	{
		selectedShapeIndex = shapeNumberSelected;
		shapeSelectionLayout.setVisibility(View.GONE);
		openGallery();
	}

	/**
	 * Null taps are ignored. Photos, decor and stickers each get the Options1 menu, where entry 0
	 * removes the item; removing a photo also brings back its shape's placeholder text. Any other
	 * non-null item gets a dialog showing only its title.
	 */
	@Override public void onTap(final Object item, final CollageItemTouch.TouchPoint touch)
	{
		if (item != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDesignerFramePortrait.this);
			builder.setTitle(getResources().getString(R.string.title_choose_option));
			if (item instanceof ImageOverlay)
			{
				final String[] menu = getResources().getStringArray(R.array.Options1);
				builder.setItems(menu, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							drawView.removeItem(item);
							if (item instanceof ImageOverlay)
								restoreTappedCell(touch);
							drawView.invalidate();
						}
					}
				});
			} else if (item instanceof DecorItem)
			{
				final String[] menu = getResources().getStringArray(R.array.Options1);
				builder.setItems(menu, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							drawView.removeItem(item);
							if (item instanceof DecorItem)
								drawView.invalidate();
						}
					}
				});
			} else if (item instanceof StickerItem)
			{
				final String[] menu = getResources().getStringArray(R.array.Options1);
				builder.setItems(menu, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							drawView.removeItem(item);
							if (item instanceof StickerItem)
								drawView.invalidate();
						}
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	// Shows the placeholder text again for the shape whose photo was removed
	private void restoreTappedCell(final CollageItemTouch.TouchPoint touch){
		float boundsA[][] = DesignerFrameData.getFrameBoundsA(frameLayout);
		float x = boundsA[0][0];
		float y = boundsA[0][1];
		final float width = boundsA[0][2];
		final float height = boundsA[0][3];
		// The hit area extends 40 units past the right and bottom edges. The touch is in view
		// coordinates, so it is tested against the mapped rectangles only.
		RectF rectF = new RectF(x-width/2, y-height/2, x+width/2 + 40, y+height/2 + 40);
		// Example: bounds {300, 400, 200, 100} give 200,350 to 440,490 before mapping.
		RectF displayRect = drawView.mapRect(rectF);
		if(displayRect.contains(touch.getX(), touch.getY())) {
			// Shape 1 is checked only when the touch misses shape 0.
			drawView.showTextItem(0);
		} else {
			float boundsB[][] = DesignerFrameData.getFrameBoundsB(frameLayout);
			float x2 = boundsB[0][0];
			float y2 = boundsB[0][1];
			final float width2 = boundsB[0][2];
			final float height2 = boundsB[0][3];
			RectF rectF2 = new RectF(x2-width2/2, y2-height2/2, x2+width2/2 + 40, y2+height2/2 +40);
			if(drawView.mapRect(rectF2).contains(touch.getX(), touch.getY())) {
				drawView.showTextItem(1);
			}
		}
	}
	/**
	 * Decodes the composed frame in the background, then on the UI thread decodes each shape's
	 * frame and mask images and passes them to the draw view. A null result leaves the view
	 * without a frame, but the dialog is still dismissed.
	 */
	private class FrameLoaderTask extends AsyncTask<Integer, Bitmap, Bitmap>
	{
		ProgressDialog progressDialog;
		private Bitmap frameBitmap;
		private int frameAId, maskAId, frameBId, maskBId;

		@Override protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(ActivityDesignerFramePortrait.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.msg_frame_creating));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override protected Bitmap doInBackground(Integer... params)
		{
			// Reads the activity's frameIndex field; the value passed to execute is that same
			// index.
			frameAId = DesignerFrameData.frameIdsA[frameIndex];
			maskAId = DesignerFrameData.frameBlackIdsA[frameIndex];
			frameBId = DesignerFrameData.frameIdsB[frameIndex];
			maskBId = DesignerFrameData.frameBlackIdsB[frameIndex];
			// The four resource ids are kept in fields because onPostExecute decodes their
			// bitmaps.
			frameBitmap = FrameCompositor.decodeSampledBitmapRecording(ActivityDesignerFramePortrait.this, frameLayout);
			return frameBitmap;
		}

		@Override protected void onPostExecute(Bitmap result)
		{
			if (result != null)
			{
				Bitmap frameA = FrameCompositor.decodeSampledBitmap(ActivityDesignerFramePortrait.this, frameAId);
				Bitmap maskA = FrameCompositor.decodeSampledBitmap(ActivityDesignerFramePortrait.this, maskAId);
				drawView.setLeftImages(frameA, maskA);
				Bitmap frameB = FrameCompositor.decodeSampledBitmap(ActivityDesignerFramePortrait.this, frameBId);
				Bitmap maskB = FrameCompositor.decodeSampledBitmap(ActivityDesignerFramePortrait.this, maskBId);
				drawView.setRightImages(frameB, maskB);
					// A wider-than-tall frame uses the landscape sample size, and all others use
					// the portrait sample size.
					if(result.getWidth() > result.getHeight())
						drawView.setBitmap(result, FrameCompositor.landscapeSampleSize);
					else
						drawView.setBitmap(result, FrameCompositor.portraitSampleSize);
				drawView.invalidate();
			}
			try
			{
				// Any Throwable from dismiss is swallowed, so the super call still runs.
				progressDialog.dismiss();
			} catch (Throwable e)
			{
			}
			super.onPostExecute(result);
		}
	}
}
