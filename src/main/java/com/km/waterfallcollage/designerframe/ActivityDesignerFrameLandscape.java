/*
 * Shows a two-cell landscape waterfall frame, chosen by the "frameindex" extra, and lets the user
 * fill cells A and B with photos, remove items by tapping, and save the result. initDrawView
 * configures the DrawViewForDesignerFrame and starts FrameCreateTask, which decodes the background
 * off the UI thread and the two frame and mask pairs on it. A cell button stores buttonNumber and
 * opens the gallery, and onActivityResult decodes the returned path in the background, where
 * addPhotoToFrame places an ImageOverlay in the cell that buttonNumber picks. Saving needs as many
 * ImageOverlay items as photoSelectionCount; the view is drawn to a bitmap, and ImageSaveTask
 * crops transparent borders, writes a JPEG, registers it and opens the share screen.
 */
package com.km.waterfallcollage.designerframe;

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
 * Activity for showing final frame configuration
 */
public class ActivityDesignerFrameLandscape extends Activity implements
		View.OnClickListener, DrawViewForDesignerFrame.OnButtonClickListener,
		DrawViewForDesignerFrame.OnTapListener {
	/**
	 * Screen width & height
	 */
	private Point screenSize;

	/**
	 * Selected frame index
	 */
	private int frameIndex = 0;

	/**
	 * Layout id of the selected frame
	 */
	private int frameLayout = 0;

	private int pendingButtonIndex = -1;
	private DrawViewForDesignerFrame drawView;
	/**
	 * Shared saving dialog built in onCreate and shown and dismissed by ImageSaveTask; the other
	 * tasks create their own local dialogs, which shadow this field.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by saveBitmapToFile on the background thread, even when writing then fails, and read in
	 * ImageSaveTask.onPostExecute to pass the path on.
	 */
	private File savedFile;
	private View shapeSelectionLayout;
	/** The photo selection count. */
	int photoSelectionCount;
	/** The number of transparent area. */
	int transparentAreaCount;
	/**
	 * Set by onButtonClick before the gallery opens and read after the result arrives: 0 selects
	 * cell A, any other value cell B.
	 */
	private int buttonNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_designer_frame_landscape);
		transparentAreaCount = 0;
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msg_saving_image));
		progressDialog.setCancelable(false);
		shapeSelectionLayout = findViewById(R.id.layoutShapeselection);

		// Must follow setContentView, because initDrawView looks up the draw view in the inflated
		// layout.
		initDrawView();

		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
	}

	@Override
	public void onBackPressed() {
		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
		super.onBackPressed();
	}

	/**
	 * Get device's screen size
	 * @param display The default display
	 * @return screen size as a {@link Point}
	 */
	@Deprecated
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static Point getScreenSize(Display display) {
		// Display.getSize does not exist on the oldest platform levels, so the NoSuchMethodError
		// branch falls back to the deprecated getWidth and getHeight.
		final Point screenSize = new Point();
		try {
			display.getSize(screenSize);
		} catch (NoSuchMethodError e) {
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		return screenSize;
	}

	/**
	 * Read the screen size and the selected frame, then initialize DrawView
	 */

	private void initDrawView() {
		screenSize = getScreenSize(((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay());
		drawView = (DrawViewForDesignerFrame) findViewById(R.id.drawViewForDesigner);
		drawView.setFreeHandDrawMode(false);
		drawView.setOnTapListener(this);
		drawView.setOnButtonClickListener(this);

		// Decoded without density scaling, so the button keeps the pixel size of the resource.
		Bitmap addPhotoBtn = loadBitmapResource(R.drawable.btn_addphoto, false);

		// frameIndex must be a valid index into the DesignerFrameData arrays, or the lookup below
		// throws ArrayIndexOutOfBoundsException.
		frameIndex = getIntent().getIntExtra("frameindex", 0);
		photoSelectionCount = getIntent().getIntExtra(
				"fnumberofPhotoSelection", 2);

		frameLayout = DesignerFrameData.waterfallIds[frameIndex];

		drawView.setLayout(frameLayout);

		// FrameCreateTask reads the frameIndex and frameLayout fields, so both must be set first;
		// it finishes later, after configureLayout below has already run.
		new FrameCreateTask().execute(frameIndex);

		drawView.configureLayout(frameLayout, addPhotoBtn, screenSize);
	}

	/**
	 * Called on result of gallery app opening
	 * 
	 * @param requestCode
	 *            Code for selecting a photo
	 * @param resultCode
	 *            Result code from picking the photo
	 * @param returnIntent
	 *            {@link Intent} holding the path of the picked photo
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		super.onActivityResult(requestCode, resultCode, returnIntent);

		// Request code 1 matches the one used by launchGallery; cancelled picks are ignored.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			String selectedPhotoPath = returnIntent.getStringExtra("path");
			if (selectedPhotoPath != null) {
				// Decoding a full photo can be slow, so it runs in the background with a blocking
				// progress dialog.
				new AsyncTask<String, Void, Boolean>() {
					ProgressDialog progressDialog;

					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(
								ActivityDesignerFrameLandscape.this);
						progressDialog.setMessage(getString(R.string.msg_loading_pic));
						progressDialog.setCancelable(false);
						progressDialog.show();
					}

					@Override
					protected Boolean doInBackground(String... paths) {
						try {
							// Any exception while decoding or placing the photo is logged and
							// reported as false, which shows the cannot-load toast.
							return addPhotoToFrame(paths[0]);
						} catch (Exception e) {
							Log.v("KM", "Error while adding", e);
						}
						return false;
					}

					@Override
					protected void onPostExecute(final Boolean result) {
						showResult(result);
					}

					protected void showResult(final Boolean result) {
						progressDialog.dismiss();
						// Redraws on both outcomes so the new overlay, or the unchanged frame,
						// appears.
						drawView.invalidate();
						if (!result) {
							Toast.makeText(
									ActivityDesignerFrameLandscape.this,
									getString(R.string.image_cannot_loaded),
									Toast.LENGTH_LONG).show();
						}
					}
				}.execute(selectedPhotoPath);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.msg_load_photo_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Add photo to the selected image cell
	 * 
	 * @param selectedPhotoPath
	 *            Path of the photo selected
	 * @return <code>true</code> if the photo was loaded and added
	 */
	private boolean addPhotoToFrame(final String selectedPhotoPath) {
		float[][] cellBounds;
		// Cell bounds come from the frame layout: button 0 uses the A table, any other button the
		// B table.
		if (buttonNumber == 0) {
			cellBounds = DesignerFrameData.getFrameBoundsA(frameLayout);
		} else {
			cellBounds = DesignerFrameData.getFrameBoundsB(frameLayout);
		}
		// Only the first row is used, read as center x, center y, width and height; for example,
		// center (300, 200) with size 200 by 100 gives left 200, top 150, right 400, bottom 250.
		float cellCenterX = cellBounds[0][0];
		float cellCenterY = cellBounds[0][1];
		float cellWidth = cellBounds[0][2];
		float cellHeight = cellBounds[0][3];
		RectF destRect = new RectF(cellCenterX - cellWidth / 2, cellCenterY - cellHeight / 2,
				cellCenterX + cellWidth / 2, cellCenterY + cellHeight / 2);

		// The photo is decoded with a target of half the screen width and half the screen height,
		// which keeps memory use down for large photos.
		final Bitmap selectedPhoto = ScaledBitmapDecoder.decodeScaled(this,
				selectedPhotoPath, screenSize.x / 2, screenSize.y / 2);
		RectF displayrect = drawView.mapRect(destRect);

		// A null decode returns false, and the caller turns that into an error toast.
		if (selectedPhoto != null) {
			Resources res = getResources();
			ImageOverlay imgOverlay = new ImageOverlay(selectedPhoto, res, true);
			imgOverlay.setFrameRect(destRect);
			imgOverlay.setImagePath(selectedPhotoPath);
			imgOverlay.setMovable(true);
			imgOverlay.setSelected(false);
			// The view is changed on the UI thread, where it is drawn.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawView.addItem(imgOverlay);
					drawView.applyResourcesToLast(getBaseContext(), displayrect);
					Log.v("test lenghtyTask", "buttonNumber: " + buttonNumber);
					// Hides the add prompt of the filled cell. restoreTappedCell shows it again when
					// the photo is removed.
					drawView.hideTextItem(buttonNumber);
				}
			});
			return true;
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Counts only ImageOverlay items, meaning filled photo cells; decor and sticker items do
		// not count toward the required number.
		case R.id.imgViewSave:
			transparentAreaCount = 0;
			for (int i = 0; i < drawView.getImages().size(); i++) {

				if (drawView.getImages().get(i) instanceof ImageOverlay) {

					transparentAreaCount++;
					Log.v("test", "drawView.getImages(): "
							+ drawView.getImages());
					Log.v("test", "numberOfTransparentArea : "
							+ transparentAreaCount);
				}
			}
			shapeSelectionLayout.setVisibility(View.GONE);
			// With the default of 2 and only one photo placed, the count is 1, so the save is
			// refused with a toast.
			if (photoSelectionCount == transparentAreaCount) {
				drawView.setFreeHandDrawMode(false);
				// previewMode is raised only for the capture and lowered right after, so the live
				// view returns to editing state.
				drawView.previewMode = true;
				Bitmap bitmap = captureFrameBitmap();
				drawView.previewMode = false;
				try {
					saveFrameAsync(bitmap);
				} catch (FileNotFoundException e) {
					Toast.makeText(ActivityDesignerFrameLandscape.this,
							R.string.msg_save_frame_error, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						ActivityDesignerFrameLandscape.this,
						getString(R.string.toast_msg_save_clicked),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	/**
	 * Capture the currently configured frame to {@link Bitmap}
	 * @return the {@link Bitmap} that contains the visual of currently
	 *         configured frame
	 */
	private Bitmap captureFrameBitmap() {
		// ARGB_8888 keeps alpha, so areas the view leaves undrawn stay transparent for
		// cropToContent; the view must already be laid out, because createBitmap throws on a zero
		// width or height.
		Bitmap bitmap = Bitmap.createBitmap(drawView.getWidth(),
				drawView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawView.draw(canvas);
		return bitmap;
	}

	/**
	 * Save the given {@link Bitmap} in background and display status and toast/share options
	 * @param bitmap the {@link Bitmap} to save
	 * @throws FileNotFoundException declared for the caller's error handling
	 */
	private void saveFrameAsync(Bitmap bitmap) throws FileNotFoundException {
		new ImageSaveTask(bitmap).execute();
	}

	/**
	 * Write the given {@link Bitmap} as JPEG and register it in the media store
	 *
	 * @param bitmap the {@link Bitmap} to write
	 * @return <code>true</code> if the file was written
	 */
	private boolean saveBitmapToFile(Bitmap bitmap) {
		File dir = getCameraDirectory();
		// The current time in milliseconds makes the name differ for each save.
		String name = "Taj" + System.currentTimeMillis() + ".jpg";
		savedFile = new File(dir, name);

		// The content URI comes from the package's ".fileProvider" authority and is used only for
		// the change notification after the insert.
		Uri baseuri = FileProvider.getUriForFile(this, getPackageName()
				+ ".fileProvider", savedFile);
		// try-with-resources closes the stream on every path; a failure while writing, inserting
		// or notifying is logged and returns false.
		try (FileOutputStream out = new FileOutputStream(savedFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, savedFile.getPath());
			// DATE_TAKEN takes the file's modification time in milliseconds, read after the JPEG
			// is flushed.
			values.put(MediaStore.Images.Media.DATE_TAKEN, savedFile.lastModified());
			
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			getContentResolver().notifyChange(baseuri, null);
			return true;
		} catch (Exception e) {
			Log.v("KM", "Error saving collage", e);
		}
		return false;
	}

	/**
	 * Method to get the DCIM/Camera/ directory
	 * 
	 * @return {@link File} object that has the camera directory, else the
	 *         fullest other DCIM folder, else the pictures directory
	 */
	public File getCameraDirectory() {
		File sdcard = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File cameraDir = new File(sdcard, "Camera");
		// DCIM/Camera is preferred whenever it exists as a directory.
		if (cameraDir.exists() && cameraDir.isDirectory()) {
			return cameraDir;
		}
		cameraDir = null;
		// Otherwise the DCIM subfolder with the most entries wins, and ".thumbnails" and
		// "Facebook" are skipped in any case; for example, folders with 3 and 5 entries pick the
		// one with 5. The strict comparison keeps the first folder on a tie, and an empty or
		// unlistable folder is never chosen because the count starts at 0.
		File[] listFiles = sdcard.listFiles();
		int fileCount = 0;
		if (listFiles != null && listFiles.length > 0) {
			for (File file : listFiles) {
				if (file.isDirectory()
						&& file.listFiles() != null && file.listFiles().length > fileCount
						&& (!file.getName().equalsIgnoreCase(".thumbnails") && !file
								.getName().equalsIgnoreCase("Facebook"))) {
					cameraDir = file;
					fileCount = file.listFiles().length;
				}
			}
		}
		if (cameraDir != null) {
			return cameraDir;
		}
		// Used when DCIM has no usable subfolder at all.
		return Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * Crop the given {@link Bitmap} to the content area that is non-transparent.
	 * 
	 * @param bitmap
	 *            The {@link Bitmap} to crop
	 * @return the cropped {@link Bitmap}
	 */
	private Bitmap cropToContent(final Bitmap bitmap) {
		int top = bitmap.getHeight();
		int left = bitmap.getWidth();
		int right = 0;
		int bottom = 0;
		// Checks every pixel, column by column, and widens the bounds to each non-transparent one;
		// only pixels whose whole value is 0 count as empty.
		for (int i = 0; i < bitmap.getWidth(); i++) {
			for (int j = 0; j < bitmap.getHeight(); j++) {
				if (bitmap.getPixel(i, j) != Color.TRANSPARENT) {
					if (top > j)
						top = j;
					if (bottom < j)
						bottom = j;
					if (left > i)
						left = i;
					if (right < i)
						right = i;
				}
			}
		}

		// The bounds are inclusive, so content at x 10 to 19 gives a width of 10.
		int width = right - left + 1;
		int height = bottom - top + 1;

		// In case no content area was found, skip cropping
		if (width <= 0 || height <= 0) {
			return bitmap;
		}

		return Bitmap.createBitmap(bitmap, left, top, width, height);
	}

	@Override
	protected void onStop() {
		// Restores the text tool preferences to their defaults each time the screen stops; -1 is
		// the color int for opaque white.
		AppPreferences.setText(this, "Examplesoft");
		AppPreferences.setTextColor(this, -1);
		AppPreferences.setFontFacePosition(this, 0);
		AppPreferences.setFontSizePosition(this, 0);
		super.onStop();
	}

	/**
	 * Loads the given resource ID to {@link Bitmap}
	 * @param id The resource ID.
	 * @param scale <code>true</code> to scale the image for the screen density,
	 *            <code>false</code> else
	 * @return the {@link Bitmap} that was loaded from {@link Resources}
	 */
	private Bitmap loadBitmapResource(int id, boolean scale) {
		Bitmap img = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inDither = true;
			// RGB_565 stores no alpha and uses two bytes per pixel, and inDither smooths the
			// reduced color depth.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			if (scale) {
				o.inScaled = true;
			} else {
				o.inScaled = false;
			}
			img = BitmapFactory.decodeResource(this.getResources(), id, o);
		} catch (Exception e) {
			Log.v("KM", "Error Getting Bitmap ", e);
		}
		// Null when decoding fails or throws.
		return img;
	}

	/**
	 * Opens the gallery screen to pick an image.
	 */
	private void launchGallery() {
		try {
			Intent intent = new Intent(this, GalleryTabActivity.class);
			// These extras tell the gallery screen to open in landscape and in designer mode.
			intent.putExtra("isLandscape", true);
			intent.putExtra("designerscreen", true);
			// Request code 1 routes the picked path back to onActivityResult.
			startActivityForResult(intent, 1);

		} catch (Exception e) {
			Log.v("KM", "Error launching Gallery App", e);
			Toast.makeText(this,
					R.string.msg_gallery_app_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onButtonClick(int x, int y, final int buttonNumber) {
		// The tap coordinates are not used; only the cell number is kept, because the gallery
		// result arrives later and must know which cell to fill.
		this.buttonNumber = buttonNumber;
		Log.v("test", "buttonnumber: " + buttonNumber);
		shapeSelectionLayout.setVisibility(View.GONE);
		launchGallery();
	}

	@Override
	public void onTap(final Object item, final CollageItemTouch.TouchPoint touchPoint) {
		// A tap on empty space passes null and opens no dialog.
		if (item != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_choose_option);
			if (item instanceof ImageOverlay) {
				builder.setItems(getResources().getStringArray(R.array.Options1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The first option removes the tapped item; only for a photo is
								// the cell's add prompt shown again.
								if (which == 0) {
									drawView.removeItem(item);
									if (item instanceof ImageOverlay) {
										restoreTappedCell(touchPoint);
									}
									drawView.invalidate();
								}
							}
						});
			} else if (item instanceof DecorItem) {
				builder.setItems(getResources().getStringArray(R.array.Options1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									drawView.removeItem(item);
									if (item instanceof DecorItem) {
										drawView.invalidate();
									}
								}
							}
						});
			} else if (item instanceof StickerItem) {
				builder.setItems(getResources().getStringArray(R.array.Options1),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									drawView.removeItem(item);
									if (item instanceof StickerItem) {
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
	 * Finds the cell under the tap position and shows that cell's add prompt: cell A is tested
	 * first, then cell B, and a tap outside both shows nothing.
	 */
	private void restoreTappedCell(final CollageItemTouch.TouchPoint touchPoint) {
		float[][] cellBoundsA = DesignerFrameData
				.getFrameBoundsA(frameLayout);
		float cellCenterX = cellBoundsA[0][0];
		float cellCenterY = cellBoundsA[0][1];
		float cellWidth = cellBoundsA[0][2];
		float cellHeight = cellBoundsA[0][3];
		RectF destRect = new RectF(cellCenterX - cellWidth / 2, cellCenterY
				- cellHeight / 2, cellCenterX + cellWidth / 2, cellCenterY
				+ cellHeight / 2);

		RectF displayRectA = drawView.mapRect(destRect);
		// The cell rect is mapped the same way as in addPhotoToFrame, so the touch point is tested
		// against the same display rect.
		if (displayRectA.contains(touchPoint.getX(), touchPoint.getY())) {
			drawView.showTextItem(0);
			Log.v("test lenghtyAddTask", "addbtn 0");
		} else {
			float[][] cellBoundsB = DesignerFrameData
					.getFrameBoundsB(frameLayout);
			cellCenterX = cellBoundsB[0][0];
			cellCenterY = cellBoundsB[0][1];
			cellWidth = cellBoundsB[0][2];
			cellHeight = cellBoundsB[0][3];
			RectF cellRectB = new RectF(cellCenterX - cellWidth / 2,
					cellCenterY - cellHeight / 2, cellCenterX + cellWidth / 2,
					cellCenterY + cellHeight / 2);
			RectF displayRectB = drawView.mapRect(cellRectB);

			if (displayRectB.contains(touchPoint.getX(), touchPoint.getY())) {
				drawView.showTextItem(1);
				Log.v("test lenghtyAddTask", "addbtn 1");
			}
		}

	}

	/**
	 * Task to load and create the frame in background.
	 */
	private class FrameCreateTask extends AsyncTask<Integer, Void, Bitmap> {

		/**
		 * Local dialog that shadows the activity's saving dialog.
		 */
		ProgressDialog progressDialog;
		private Bitmap frameBitmap;
		private int frameAId;
		private int maskAId;
		private int frameBId;
		private int maskBId;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ActivityDesignerFrameLandscape.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.msg_frame_creating));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Integer... values) {
			// The Integer argument is ignored; the resource ids are taken from the frameIndex
			// field.
			frameAId = DesignerFrameData.frameIdsA[frameIndex];
			maskAId = DesignerFrameData.frameBlackIdsA[frameIndex];
			frameBId = DesignerFrameData.frameIdsB[frameIndex];
			maskBId = DesignerFrameData.frameBlackIdsB[frameIndex];
			// Only the background is decoded here. The two frames and their masks are decoded on
			// the UI thread in applyFrameBitmaps.
			frameBitmap = FrameCompositor.decodeSampledBitmapRecording(
					ActivityDesignerFrameLandscape.this, frameLayout);
			return frameBitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			applyFrameBitmaps(result);
		}

		protected void applyFrameBitmaps(final Bitmap result) {
			// When the background fails to decode, the frames are not applied, but the dialog is
			// still dismissed below.
			if (result != null) {
				Bitmap frameA, maskA;
				frameA = FrameCompositor.decodeSampledBitmap(
						ActivityDesignerFrameLandscape.this, frameAId);
				maskA = FrameCompositor.decodeSampledBitmap(
						ActivityDesignerFrameLandscape.this, maskAId);
				// Frame and mask A go to the left side and frame and mask B to the right side of
				// the view.
				drawView.setLeftImages(frameA, maskA);
				Bitmap frameB, maskB;
				frameB = FrameCompositor.decodeSampledBitmap(
						ActivityDesignerFrameLandscape.this,
						frameBId);
				maskB = FrameCompositor.decodeSampledBitmap(
						ActivityDesignerFrameLandscape.this,
						maskBId);
				drawView.setRightImages(frameB,
						maskB);

				// A wider-than-tall background uses the landscape sample size; a square or taller
				// one uses the portrait size.
				if (result.getWidth() > result.getHeight()) {
					drawView.setBitmap(result,
							FrameCompositor.landscapeSampleSize);
				} else {
					drawView.setBitmap(result,
							FrameCompositor.portraitSampleSize);
				}

				drawView.invalidate();
			}
			// Any throwable from dismissing the dialog is ignored, so the task ends without
			// failing.
			try {
				progressDialog.dismiss();
			} catch (Throwable ignored) {
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Task class to save creating collage in background.
	 */
	public class ImageSaveTask extends AsyncTask<Void, Void, Void> {

		/** A flag to make sure save operation was completed successfully. */
		boolean saveSucceeded = false;
		/** The frame bitmap. */
		Bitmap frameBitmap;

		/**
		 * Instantiates a new image save task.
		 * 
		 * @param bitmap
		 *            the {@link Bitmap} to save.
		 */
		public ImageSaveTask(Bitmap bitmap) {
			this.frameBitmap = bitmap;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute() {
			// Reuses the activity's saving dialog from onCreate.
			progressDialog.show();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// A recycled bitmap is skipped, so saveSucceeded stays false and the warning toast
			// appears.
			if (frameBitmap.isRecycled()) {
				return null;
			}
			// Cropping can return a new bitmap, and the field then holds the cropped one, which is
			// the one saved and later recycled.
			frameBitmap = cropToContent(frameBitmap);
			saveSucceeded = saveBitmapToFile(frameBitmap);
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// The share screen gets the absolute path under "imageUrl"; the saved toast appears
			// only when no interstitial is shown.
			if (saveSucceeded) {
				final Intent intent = new Intent(
						ActivityDesignerFrameLandscape.this, ShareActivity.class);
				intent.putExtra("imageUrl", savedFile.getAbsolutePath());
				startActivity(intent);

				if (AdManager.isInterstitialReady(getApplication())) {
					AdManager.showInterstitial();
				} else {
					Toast.makeText(ActivityDesignerFrameLandscape.this,
							getString(R.string.save_msg), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(ActivityDesignerFrameLandscape.this,
						getString(R.string.save_warning), Toast.LENGTH_LONG).show();
			}

			// The bitmap is recycled only after saving is over, because the background step needed
			// it until then.
			if (frameBitmap != null) {
				frameBitmap.recycle();
				frameBitmap = null;
			}
			super.onPostExecute(result);
		}
	}

}
