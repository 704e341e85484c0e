/*
 * Loads the image whose path arrives in the "editimagepath" intent extra and hands it to EraseView
 * for erasing. The same view also lets the user zoom and apply flips and colour filters. The Done
 * button starts SaveTask, which crops the erased bitmap to its visible pixels and writes it back
 * over the same file as PNG. Effect selection runs through applyEffectSelection,
 * applyEffectTransition and applyEffect, which chain EffectTask and FilterTask. These share
 * bitmaps through the static fields of EffectBitmaps and ResultBitmapHolder and one reusable
 * progressDialog.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.client.AdManager;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.cutpaste.holder.ResultBitmapHolder;
import com.km.waterfallcollage.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acts as EraseView's load listener, so onImageLoaded passes it the decoded bitmap, and as the
 * effect-menu listener receiving onEffectSelected.
 */
public class EditActivity extends Activity implements View.OnClickListener, OnLoadListener, EffectSelectListener {
	private EraseView eraseView;
	SeekBar brushSizeSeekBar;
	private ImageButton doneButton;
	private RelativeLayout stickerInfoLayout;
	Bitmap originalBitmap;
	protected String imagePath;
	private TextView stickerInfoText;
	/**
	 * Read only in onCreate, where it picks the instruction text and whether the Done button is
	 * shown.
	 */
	private boolean cutMode = true;
	private TextView deleteText;
	private TextView zoomText;
	private TextView effectText;
	ImageView sizeView;
	ImageView redoView;
	ImageView undoView;
	/**
	 * One dialog is reused by SaveTask, EffectTask and FilterTask; each shows it in onPreExecute
	 * and dismisses it in onPostExecute.
	 */
	public ProgressDialog progressDialog;
	LinearLayout toolsLayout;
	/**
	 * lastFilter holds the last colour filter (black and white, sepia or old photo) and
	 * lastFlip the last flip. Both are -1 after the original is restored.
	 */
	private int lastFilter;
	private int lastFlip;
	/**
	 * True while a colour filter is part of the current effect; a flip chosen next re-runs
	 * lastFilter first so the filter survives the flip.
	 */
	private boolean filterApplied;
	/**
	 * Once true, every later flip or filter starts from ResultBitmapHolder.resultBitmap, which
	 * holds the flipped image, instead of from baseBitmap.
	 */
	private boolean flipApplied;
	private boolean effectPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sticker_advanced_cp);
		eraseView = (EraseView) findViewById(R.id.sticker);
		// The listener must be registered so the view can call onImageLoaded, which is where
		// originalBitmap reaches the view.
		eraseView.setLoadListener(this);
		doneButton = (ImageButton)findViewById(R.id.imageButtonIcDone);

		brushSizeSeekBar = (SeekBar)findViewById(R.id.seekBarBrushSize);
		stickerInfoLayout = (RelativeLayout)findViewById(R.id.relativeLayoutActivityStickerInfo);
		stickerInfoText = (TextView)findViewById(R.id.textViewActivityStickerInfoSticker);
		deleteText = (TextView) findViewById(R.id.textView_delete);
		zoomText = (TextView) findViewById(R.id.textView_zoom);
		effectText = (TextView) findViewById(R.id.textView_effect);
		sizeView = (ImageView) findViewById(R.id.imageView_size);
		redoView = (ImageView) findViewById(R.id.imageView_redo);
		undoView = (ImageView) findViewById(R.id.imageView_undo);
		toolsLayout = (LinearLayout) findViewById(R.id.linearLayout_tools);
		
		if (cutMode) {
			doneButton.setVisibility(View.VISIBLE);
			stickerInfoText.setText(getString(R.string.label_screen_2_cut_message));
		} else {
			stickerInfoText.setText(getString(R.string.label_screen_1_paste_message));
			doneButton.setVisibility(View.GONE);
		}
		
		Intent intent = getIntent();
		// With no path the activity toasts and finishes, but finish() does not return, so the rest
		// of onCreate still runs with originalBitmap null.
		if(intent!=null && intent.getStringExtra("editimagepath")!=null)
		{
			String img_path = intent.getStringExtra("editimagepath");
			originalBitmap = loadSampledBitmap(img_path);
			imagePath= img_path;
		}
		else
		{
			Toast.makeText(this, R.string.msg_no_cut_photo_error, Toast.LENGTH_LONG).show();
			finish();
		}
		// The change listener is attached after setProgress, so the starting value of 50 is never
		// sent to eraseView by this code.
		brushSizeSeekBar.setProgress(50);
		brushSizeSeekBar.setMax(100);
		brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			// Progress 0 to 5 all map to 5 and 6 or more is used as is, e.g. progress 3 gives
			// brush 5 and progress 40 gives brush 40.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
				// brush size never goes below 5
				if (progress < 6)
					eraseView.setBrushSize(5);
				else
					eraseView.setBrushSize(progress);
				
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		// Built once here with the effect message; SaveTask later swaps in the save message on the
		// same instance.
		progressDialog = new ProgressDialog(EditActivity.this);
		progressDialog.setTitle(getResources().getString(R.string.title_plz_wait));
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.msg_applying_effect));

		TextureMenuHelper.createMenu(this, (LinearLayout) findViewById(R.id.textureLayout), EditActivity.this, EffectBitmaps.menuImages, EffectBitmaps.menuLabels);
		
		if(AdManager.isInterstitialReady(getApplication()))AdManager.showInterstitial();
	}

	@Override
	public void onBackPressed() {
		if(AdManager.isInterstitialReady(getApplication()))AdManager.showInterstitial();
		super.onBackPressed();
	}

	/**
	 * The first decode only fills outWidth and outHeight, then the real decode uses them to pick
	 * the sample size; a file that cannot be decoded yields null, which onImageLoaded reports.
	 */
	public Bitmap loadSampledBitmap(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// A 2400x1600 image hits the limit and decodes at 1200x800, while 1199x1199 decodes at
		// full size.
		if(options.outWidth >= 1200 || options.outHeight >= 1200)
		{
			options.inSampleSize = 2;
		}
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(path, options);
		return bitmap;
	}

	/**
	 * Undo and redo turn zoom off and hide the brush slider before delegating, so the seek bar
	 * only stays visible in brush-size mode.
	 */
	public void onUndoClick(View v) {
		redoView.setImageResource(R.drawable.btn_redo_selected);
		undoView.setImageResource(R.drawable.btn_undo_normal);
		sizeView.setImageResource(R.drawable.btn_brushsize_selected);
		brushSizeSeekBar.setVisibility(View.INVISIBLE);
		eraseView.setZoom(false);
		eraseView.undo();
	}

	public void onRedoClick(View v) {
		redoView.setImageResource(R.drawable.btn_redo_normal);
		undoView.setImageResource(R.drawable.btn_undo_selected);
		sizeView.setImageResource(R.drawable.btn_brushsize_selected);
		brushSizeSeekBar.setVisibility(View.INVISIBLE);
		eraseView.setZoom(false);
		eraseView.redo();
	}

	/**
	 * Zoom, erase and effect each repaint all three tab icons and set both zoom and effect mode on
	 * eraseView, so exactly one mode is active after any tap.
	 */
	public void onZoomClick(View v) {
		findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
		toolsLayout.setVisibility(View.INVISIBLE);
		Drawable img1 = getResources().getDrawable(R.drawable.btn_erase_normal);
		deleteText.setCompoundDrawablesWithIntrinsicBounds( null, img1, null , null);
		Drawable img3 = getResources().getDrawable(R.drawable.btn_zoom_disable);
		zoomText.setCompoundDrawablesWithIntrinsicBounds( null, img3, null , null);
		Drawable img4 = getResources().getDrawable(R.drawable.btn_effects_normal);
		effectText.setCompoundDrawablesWithIntrinsicBounds(null, img4, null, null);
		eraseView.setZoom(true);
		eraseView.setEffectMode(false);
	}

	public void onDeleteClick(View v)  {
		findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);
		toolsLayout.setVisibility(View.VISIBLE);
		Drawable img1 = getResources().getDrawable(R.drawable.btn_erase_selected);
		deleteText.setCompoundDrawablesWithIntrinsicBounds( null, img1, null , null);
		Drawable img3 = getResources().getDrawable(R.drawable.btn_zoom_enable);
		zoomText.setCompoundDrawablesWithIntrinsicBounds( null, img3, null , null);
		Drawable img4 = getResources().getDrawable(R.drawable.btn_effects_normal);
		effectText.setCompoundDrawablesWithIntrinsicBounds(null, img4, null, null);
		eraseView.setZoom(false);
		eraseView.setEffectMode(false);
	}

	public void onEffectClicked(View v) {
		// Called before the menu appears, so eraseView has its effect bitmap ready before
		// onEffectSelected can arrive.
		eraseView.prepareEffectBitmap();
		findViewById(R.id.textureMenuLayout).setVisibility(View.VISIBLE);
		toolsLayout.setVisibility(View.INVISIBLE);
		Drawable img1 = getResources().getDrawable(R.drawable.btn_erase_normal);
		deleteText.setCompoundDrawablesWithIntrinsicBounds( null, img1, null , null);
		Drawable img3 = getResources().getDrawable(R.drawable.btn_zoom_enable);
		zoomText.setCompoundDrawablesWithIntrinsicBounds( null, img3, null , null);
		Drawable img4 = getResources().getDrawable(R.drawable.btn_effects_selected);
		effectText.setCompoundDrawablesWithIntrinsicBounds(null, img4, null, null);
		eraseView.setEffectMode(true);
		eraseView.setZoom(false);
	}
	
	/**
	 * Turns zoom off and reveals the slider; brushSizeSeekBar changes reach eraseView through the
	 * listener set in onCreate.
	 */
	public void onSizeClick(View v) {
		redoView.setImageResource(R.drawable.btn_redo_selected);
		sizeView.setImageResource(R.drawable.btn_brushsize_normal);
		undoView.setImageResource(R.drawable.btn_undo_selected);
		eraseView.setZoom(false);
		brushSizeSeekBar.setVisibility(View.VISIBLE);
	}

	/** Returns true only when the PNG was written. */
	private boolean saveBitmapToFile(Bitmap bitmap) {
		// The old file is deleted first so the PNG replaces it at the same path; the returned
		// value is what compress reports, and false on IOException.
		File f = new File(imagePath);
		f.delete();
		Uri uri = Uri.fromFile(f);
		if (uri == null) {
			return false;
		}
		OutputStream outputStream = null;
		boolean written = false;
		try {
			outputStream = getContentResolver().openOutputStream(uri);
			if (outputStream != null) {
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				outputStream.flush();
				// The bitmap is recycled after a successful open, so callers must not use it after
				// this call.
				bitmap.recycle();
			}
		} catch (IOException ioe) {
			Log.e("TAG", "Cannot open file: " + uri, ioe);
			written = false;
		} finally {
			StreamUtils.closeQuietly(outputStream);
		}
		return written;
	}
	
	// Crops the bitmap to the bounds of its non-transparent pixels and recycles the source
	private static Bitmap cropToContent(Bitmap bitmap) {
		int min_x = bitmap.getWidth();
		int min_y = bitmap.getHeight();
		int max_x = 0;
		int max_y = 0;
		
		// Scans every pixel column by column, keeping the smallest and largest x and y that hold
		// content; the cost grows with width times height.
		for (int i = 0; i < bitmap.getWidth(); i++)
			for (int j = 0; j < bitmap.getHeight(); j++)
				if (bitmap.getPixel(i, j) != 0) {
					if (min_y > j)
						min_y = j;
					if (max_y < j)
						max_y = j;
					
					if (min_x > i)
						min_x = i;
					if (max_x < i)
						max_x = i;
				}
		
		// Null is returned when no pixel is non-zero, since the width or height is then not
		// positive.
		int croppedWidth = max_x - min_x + 1;
		int croppedHeight = max_y - min_y + 1;
		
		Bitmap cropped = null;
		
		// For content spanning x 10..19 and y 5..7 this gives a 10x3 bitmap at (10, 5).
		if (croppedWidth > 0 && croppedHeight > 0)
			cropped = Bitmap.createBitmap(bitmap, min_x, min_y, croppedWidth, croppedHeight);
		
		// The source is recycled either way, so callers must keep only the returned bitmap.
		bitmap.recycle();
		
		return cropped;
	}
	
	@Override
	public void onClick(View v) {
		// The Done button is the only way to start a save; the close button just hides the info
		// banner.
		switch (v.getId()) {
			case R.id.imageButtonIcDone:
				SaveTask saveTask = new SaveTask();
				saveTask.execute();
				break;
	
			case R.id.imageButtonActivityStickerCloseNotification:
				stickerInfoLayout.setVisibility(View.INVISIBLE);
				break;
		
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the view's bitmaps before originalBitmap, which was also handed to the view in
		// onImageLoaded.
		eraseView.releaseResources();
		if(originalBitmap!=null)
		{
			originalBitmap.recycle();
			originalBitmap=null;
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	public void onImageLoaded() {
		// An OutOfMemoryError while handing the bitmap to the view is caught, and the bitmap is
		// dropped so the activity stays usable.
		try{
			if (originalBitmap != null)
				eraseView.setPickedBitmap(originalBitmap);
			else
				Toast.makeText(this, R.string.msg_load_failed, Toast.LENGTH_SHORT).show();
		}
		catch(OutOfMemoryError e){
			if(originalBitmap!=null){
				originalBitmap.recycle();
				originalBitmap=null;
				System.gc();
			}
			Toast.makeText(this, R.string.msg_load_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the save off the UI thread; saveSucceeded is written in doInBackground and read in
	 * onPostExecute.
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> {
		private boolean saveSucceeded = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset so a new task never reports an earlier result.
			saveSucceeded = false;
			if (progressDialog == null)
				progressDialog = new ProgressDialog(EditActivity.this);

			progressDialog.setCancelable(false);
			progressDialog.setTitle(getResources().getString(R.string.title_plz_wait));
			progressDialog.setMessage(getResources().getString(R.string.msg_save_in_progress));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// getErasedBitmap's result is recycled by cropToContent, and the cropped copy is
			// recycled by saveBitmapToFile, so neither bitmap is usable after this method.
			Bitmap erased = eraseView.getErasedBitmap();
			erased = EditActivity.cropToContent(erased);

			if (erased != null) {
				// saveSucceeded records that cropping left something to save and that the file
				// was written.
				saveSucceeded = saveBitmapToFile(erased);
			}
			else
				saveSucceeded = false;

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// The view's bitmaps are cleared whether or not the save worked, since the activity
			// finishes right after.
			eraseView.clearBitmaps();
			eraseView.destroyDrawingCache();

			if (saveSucceeded == false)
				Toast.makeText(EditActivity.this, EditActivity.this.getString(R.string.msg_unable_to_save), Toast.LENGTH_SHORT).show();
			if(AdManager.isInterstitialReady(getApplication()))AdManager.showInterstitial();
			// The result does not depend on saveSucceeded; the path is returned whenever one
			// exists and the caller set the "result return" extra.
			if(imagePath!=null && !imagePath.isEmpty())
			{
				if (getIntent().getBooleanExtra("result return", false)) {
					Intent intent = new Intent();
					intent.putExtra("path", imagePath);
					setResult(RESULT_OK, intent);
				}
			}
			finish();
		}
	}
	
//ADDING EFFECTS

	@Override
	public void onEffectSelected(int effectId) {
		applyEffectSelection(effectId);
	}
	
	/**
	 * Chooses how to build the new effect from the flags: a filter is applied over the latest
	 * flip, and a flip is applied over the latest filter. Both kinds of effect run through
	 * background tasks.
	 */
	private void applyEffectSelection(int id) {
		effectPending = true;
		findViewById(R.id.textureMenuLayout).setVisibility(View.GONE);

		switch (id) {
			// Shows baseBitmap directly and clears both flags, so the next effect starts again
			// from the unedited image.
			case R.drawable.effect_orignal_normal:
				if (EffectBitmaps.baseBitmap != null) {
					eraseView.setEffectBitmap(EffectBitmaps.baseBitmap);
				}
				flipApplied = false;
				filterApplied = false;
				lastFilter = -1;
				lastFlip = -1;
				break;
			case R.drawable.effect_fliphorizontal_normal:
				// With a filter active, lastFilter is re-applied to resultBitmap in EffectTask,
				// and the flip then runs on that filtered bitmap.
				if (filterApplied) {
					applyEffectTransition(lastFilter, R.drawable.effect_fliphorizontal_normal);
				} else {
					if (flipApplied) {
						// This reset to baseBitmap is overwritten inside EffectTask when
						// resultBitmap is usable. Two horizontal flips therefore mirror the
						// already mirrored result, giving back the original orientation, and
						// horizontal then vertical gives both.
						EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						applyEffectTransition(R.drawable.effect_fliphorizontal_normal, R.drawable.effect_fliphorizontal_normal);
					} else {
						EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						applyEffect(R.drawable.effect_fliphorizontal_normal);
					}
				}

				flipApplied = true;
				lastFlip = R.drawable.effect_fliphorizontal_normal;
				break;
			case R.drawable.effect_flipvertical_normal:
				if (filterApplied) {
					applyEffectTransition(lastFilter, R.drawable.effect_flipvertical_normal);
				} else {
					if (flipApplied) {
						EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						applyEffectTransition(R.drawable.effect_flipvertical_normal, R.drawable.effect_flipvertical_normal);
					} else {
						EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						applyEffect(R.drawable.effect_flipvertical_normal);
					}
				}
				flipApplied = true;
				lastFlip = R.drawable.effect_flipvertical_normal;
				break;
			case R.drawable.effect_blackandwhite_normal:
				// After a flip, EffectTask first sets effectBitmap to the flipped resultBitmap and
				// then filters it. Because FilterTask never updates resultBitmap, choosing sepia
				// after black and white replaces the first filter instead of stacking on it.
				if (flipApplied) {
					applyEffectTransition(lastFlip, R.drawable.effect_blackandwhite_normal);
				} else {
					EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
					applyEffect(R.drawable.effect_blackandwhite_normal);
				}
				filterApplied = true;
				lastFilter = R.drawable.effect_blackandwhite_normal;
				break;
			case R.drawable.effect_sepia_normal:
				if (flipApplied) {
					applyEffectTransition(lastFlip, R.drawable.effect_sepia_normal);
				} else {
					EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
					applyEffect(R.drawable.effect_sepia_normal);
				}
				filterApplied = true;
				lastFilter = R.drawable.effect_sepia_normal;
				break;
			case R.drawable.effect_oldphoto_normal:
				if (flipApplied) {
					applyEffectTransition(lastFlip, R.drawable.effect_oldphoto_normal);
				} else {
					EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
					applyEffect(R.drawable.effect_oldphoto_normal);
				}
				filterApplied = true;
				lastFilter = R.drawable.effect_oldphoto_normal;
				break;
			default:
				Toast.makeText(getBaseContext(), R.string.msg_effect_not_available , Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Re-creates firstEffect in the background and then applies secondEffect on top. An id
	 * matching no case does nothing, so no effect is shown.
	 */
	private void applyEffectTransition(int firstEffect, int secondEffect) {

		// For a flip, EffectTask does not flip again; it only picks up resultBitmap, which already
		// holds the flipped image.
		switch (firstEffect) {
			case R.drawable.effect_fliphorizontal_normal:
				new EffectTask(firstEffect, secondEffect).execute();
				break;
			case R.drawable.effect_flipvertical_normal:
				new EffectTask(firstEffect, secondEffect).execute();
				break;
			case R.drawable.effect_blackandwhite_normal:
				// Clearing the flag here means a flip chosen over a filter leaves only
				// flipApplied set, while a chosen filter is flagged again by the caller. If the
				// flag is already clear, only secondEffect runs.
				if (filterApplied) {
					filterApplied = false;
					new EffectTask(firstEffect, secondEffect).execute();
				} else {
					applyEffect(secondEffect);
				}
				break;
			case R.drawable.effect_sepia_normal:
				if (filterApplied) {
					filterApplied = false;
					new EffectTask(firstEffect, secondEffect).execute();
				} else {
					applyEffect(secondEffect);
				}
				break;
			case R.drawable.effect_oldphoto_normal:
				if (filterApplied) {
					filterApplied = false;
					new EffectTask(firstEffect, secondEffect).execute();
				} else {
					applyEffect(secondEffect);
				}
				break;
		}
	}

	/**
	 * Flips run here on the UI thread, while filters are handed to FilterTask and appear when it
	 * finishes.
	 */
	private void applyEffect(int secondEffect) {
		switch (secondEffect) {
			case R.drawable.effect_orignal_normal:
				if (EffectBitmaps.baseBitmap != null) {
					eraseView.setEffectBitmap(EffectBitmaps.baseBitmap);
				}
				break;
			case R.drawable.effect_fliphorizontal_normal:
				// The flips mirror the current effect bitmap, falling back to baseBitmap when it is
				// missing or recycled, and show the result.
				if (EffectBitmaps.effectBitmap != null && !EffectBitmaps.effectBitmap.isRecycled()) {
					ResultBitmapHolder.resultBitmap = EffectBitmaps.effectBitmap;
				} else {
					ResultBitmapHolder.resultBitmap = EffectBitmaps.baseBitmap;
				}
				// The flipped copy becomes both effectBitmap and resultBitmap, so the next flip or
				// filter starts from it.
				ResultBitmapHolder.resultBitmap = EffectBitmaps.effectBitmap = flip(ResultBitmapHolder.resultBitmap, -1, 1);
				eraseView.setEffectBitmap(EffectBitmaps.effectBitmap);
				break;
			case R.drawable.effect_flipvertical_normal:
				if (EffectBitmaps.effectBitmap != null && !EffectBitmaps.effectBitmap.isRecycled()) {
					ResultBitmapHolder.resultBitmap = EffectBitmaps.effectBitmap;
				} else {
					ResultBitmapHolder.resultBitmap = EffectBitmaps.baseBitmap;
				}
				ResultBitmapHolder.resultBitmap = EffectBitmaps.effectBitmap = flip(ResultBitmapHolder.resultBitmap, 1, -1);
				eraseView.setEffectBitmap(EffectBitmaps.effectBitmap);
				break;
			// The filter works on whatever EffectBitmaps.effectBitmap holds at this moment, which
			// the caller has set to baseBitmap or the flipped result.
			case R.drawable.effect_blackandwhite_normal:
				new FilterTask().execute(R.drawable.effect_blackandwhite_normal);

				break;
			case R.drawable.effect_sepia_normal:
				new FilterTask().execute(R.drawable.effect_sepia_normal);
				break;
			case R.drawable.effect_oldphoto_normal:
				new FilterTask().execute(R.drawable.effect_oldphoto_normal);
				break;
			default:
				Toast.makeText(getBaseContext(), R.string.msg_effect_not_available , Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * A negative scale mirrors along that axis, e.g. (-1, 1) swaps left and right. The size is
	 * unchanged, a new bitmap is returned and src is left as it is.
	 */
	private static Bitmap flip(Bitmap src, float scaleX, float scaleY) {
		Matrix matrix = new Matrix();
		matrix.preScale(scaleX, scaleY);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * effectType is rebuilt in the background, then targetEffect is applied through applyEffect
	 * once the task is back on the UI thread.
	 */
	class EffectTask extends AsyncTask<Integer, Void, Bitmap> {
		int effectType;
		int targetEffect;

		public EffectTask(int effect, int target) {
			effectType = effect;
			targetEffect = target;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// With no baseBitmap nothing is computed and the current effectBitmap is returned
			// unchanged.
			if (EffectBitmaps.baseBitmap != null) {
				switch (effectType) {

					// ------------------Black & White---------------------

					case R.drawable.effect_blackandwhite_normal:
						// Re-filters the flipped resultBitmap when one is usable, otherwise
						// baseBitmap; an OutOfMemoryError ends the work early.
						try {
							if (ResultBitmapHolder.resultBitmap != null && !ResultBitmapHolder.resultBitmap.isRecycled()) {
								EffectBitmaps.effectBitmap = EffectProcessor
										.applyBlackAndWhite(ResultBitmapHolder.resultBitmap);
							} else {
								EffectBitmaps.effectBitmap = EffectProcessor
										.applyBlackAndWhite(EffectBitmaps.baseBitmap);
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							return null;
						}

						break;

					// ----------------Flip Horizontal-------------------

					case R.drawable.effect_fliphorizontal_normal:
						// Nothing is flipped here; the flipped resultBitmap, or baseBitmap as a
						// fallback, just becomes the input for targetEffect.
						if (ResultBitmapHolder.resultBitmap != null && !ResultBitmapHolder.resultBitmap.isRecycled()) {
							EffectBitmaps.effectBitmap = ResultBitmapHolder.resultBitmap;
						} else {
							EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						}

						break;

					// ------------------------Flip Vertical--------------------------

					case R.drawable.effect_flipvertical_normal:
						if (ResultBitmapHolder.resultBitmap != null && !ResultBitmapHolder.resultBitmap.isRecycled()) {
							EffectBitmaps.effectBitmap = ResultBitmapHolder.resultBitmap;
						} else {
							EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
						}

						break;

					// ->->->->->->->->->->->->->->Old Photo ->->->->->->->->->->->->->->->

					case R.drawable.effect_oldphoto_normal:
						try{
							if (ResultBitmapHolder.resultBitmap != null) {
								EffectBitmaps.effectBitmap = EffectProcessor.applyOldPhoto(
										ResultBitmapHolder.resultBitmap);
							} else {
								EffectBitmaps.effectBitmap = EffectProcessor.applyOldPhoto(
										EffectBitmaps.baseBitmap);
							}
						}
						catch(OutOfMemoryError e){
							e.printStackTrace(); return null;
						}
						break;

					// * * * * * * * * * *Sepia* * * * * * * * * * * * * *

					case R.drawable.effect_sepia_normal:
						try{
							if (ResultBitmapHolder.resultBitmap != null) {
								EffectBitmaps.effectBitmap = EffectProcessor.applySepia(
										ResultBitmapHolder.resultBitmap);
							} else {
								EffectBitmaps.effectBitmap = EffectProcessor.applySepia(
										EffectBitmaps.baseBitmap);
							}
						}
						catch(OutOfMemoryError e){
							e.printStackTrace(); return null;
						}
						break;
				}

			}

			return EffectBitmaps.effectBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Uses the static effectBitmap rather than result, so resultBitmap becomes the rebuilt
			// first effect that applyEffect then builds on.
			if (EffectBitmaps.effectBitmap != null && !EffectBitmaps.effectBitmap.isRecycled()) {
				ResultBitmapHolder.resultBitmap = EffectBitmaps.effectBitmap;
			} else {
				ResultBitmapHolder.resultBitmap = EffectBitmaps.baseBitmap;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				// The chained effect runs only after the dialog is dismissed, on the UI thread, so
				// flips and FilterTask start from the bitmap just rebuilt.
				applyEffect(targetEffect);
			}
		}

	}

	/**
	 * Applies one colour filter to EffectBitmaps.effectBitmap in the background and shows the
	 * result; the id to apply is passed as the only parameter.
	 */
	class FilterTask extends AsyncTask<Integer, Void, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			int effect_type = params[0];

			// An id of 0 returns null at once, so onPostExecute leaves the view unchanged.
			if (effect_type == 0)
				return null;

			try {
				if (EffectBitmaps.effectBitmap != null) {
					switch (params[0]) {

						// ------------------Black & White---------------------

						case R.drawable.effect_blackandwhite_normal:
							// Only effectBitmap is replaced; resultBitmap keeps the unfiltered
							// input that later effects start from.
							EffectBitmaps.effectBitmap = EffectProcessor.applyBlackAndWhite(
									EffectBitmaps.effectBitmap);
							break;
						case R.drawable.effect_oldphoto_normal:
							EffectBitmaps.effectBitmap = EffectProcessor.applyOldPhoto(
									EffectBitmaps.effectBitmap);
							break;
						case R.drawable.effect_sepia_normal:
							EffectBitmaps.effectBitmap = EffectProcessor.applySepia(
									EffectBitmaps.effectBitmap);
							break;
						case 4:
							EffectBitmaps.effectBitmap = EffectProcessor.applyAlternateFilter(
									EffectBitmaps.effectBitmap);
							break;
						case 5:
							EffectBitmaps.effectBitmap = EffectProcessor.applySepia(
									EffectBitmaps.effectBitmap);
							break;
						}
				}
			} catch(OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
			return EffectBitmaps.effectBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A null result, from a zero id or an OutOfMemoryError, leaves the previously shown
			// effect bitmap in place.
			if (result != null)
				eraseView.setEffectBitmap(EffectBitmaps.effectBitmap);
		}
	}
}
