/*
 * Screen that pages through the six designer-frame backgrounds, each previewed with two photos in
 * its frames, and opens the landscape or portrait editor for the chosen one. onCreate wires the
 * pager listeners and builds the page items. initPager then decodes the photos, installs a
 * DesignerFramePagerAdapter and renders the neighbouring thumbnails. Paging wraps from the last
 * page to the first and back, both by swiping and by the next and previous handlers, and a tap
 * without a scroll opens the editor. The shared DesignerFrameData.imageUris list is filled on
 * first build and cleared on destroy.
 */
package com.km.waterfallcollage.designerframe;

import com.ads.client.AdManager;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.defaultImageUris;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameBlackIdsA;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameBlackIdsB;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameIdsA;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameIdsB;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.getFrameBoundsC;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.getFrameBoundsD;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.imageSizes;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.imageUris;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.waterfallIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.flickr.FlickrActivity;
import com.km.waterfallcollage.frame.FrameCompositor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameSelectionForDesignerFrame extends Activity {
	
	/**
	 * The page at the time the editor was last opened, 0 before that; onResume returns the pager
	 * to it.
	 */
	int currentIndex;
	/**
	 * Passed to the editor under the extra "fnumberofPhotoSelection".
	 */
	int photoCount=2;
	
	private ImageView nextImage;
	private ImageView prevImage;
	
	private ViewPager viewPager;
	
	DesignerFramePagerAdapter pagerAdapter;
	private List<DesignerFrameItem> frameItems;
	
	private int currentPage;
	
	/**
	 * Set true once a scroll callback arrives after the last ACTION_DOWN; a touch that ends with
	 * it still false counts as a tap.
	 */
	private boolean pageScrolled;
	
	private boolean fromShapeCollage;
	private ImageView searchButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_frame_selection);
		
		imageLoader = ImageLoader.getInstance();
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		nextImage = (ImageView) findViewById(R.id.imgView_nextImage);
		prevImage = (ImageView) findViewById(R.id.imgView_prevImage);
		searchButton = (ImageView) findViewById(R.id.btnFlickerSearch);
		
		searchButton.setVisibility(View.GONE);
		
		titleView = (TextView) findViewById(R.id.frame_title);
		titleView.setText(getResources().getString(R.string.frame_selection_designer_screen_title));
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				currentPage = position;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// handleScrollState runs before scrollState is updated, so isSettling sees the
				// previous state. Reaching idle straight after a settle leaves the page alone,
				// while reaching idle from a drag on either end page jumps to the other end.
				handleScrollState(state);
				scrollState = state;
			}

			private void handleScrollState(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					wrapAroundIfNeeded();
				}
			}

			private void wrapAroundIfNeeded() {
				if (!isSettling())
					jumpToWrapPosition();
			}
			
			private boolean isSettling() {
				return scrollState == ViewPager.SCROLL_STATE_SETTLING;
			}

			// jump to the opposite end so that paging wraps around
			private void jumpToWrapPosition() {
				// With six pages, lastPage is 5. Idle on page 0 jumps to page 5 and idle on page 5
				// jumps to page 0, without animation; middle pages are untouched.
				int lastPage = viewPager.getAdapter().getCount() - 1;
				if (currentPage == 0) {
					viewPager.setCurrentItem(lastPage, false);
				} else if (currentPage == lastPage) {
					viewPager.setCurrentItem(0, false);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				pageScrolled = true;
				// Re-renders both thumbnails on every scroll callback, so they follow
				// getCurrentItem as it changes.
				refreshPreviews();
			}
		});
		
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						pageScrolled = false;
						break;
					case MotionEvent.ACTION_UP:
						if (!pageScrolled) {
							// A tap: performClick fires the pager's click listener, which opens
							// the editor.
							v.performClick();
							pageScrolled = false;
						}
						break;
				}
				
				// Returning false leaves the event to the ViewPager, so swipes still page
				// normally.
				return false;
			}
		});
		
		viewPager.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				openFrameEditor();
			}
		});
		
		frameItems = buildFrameItems(this);
		initPager();
		
		if (AdManager.isInterstitialReady(getApplication()))
			AdManager.showInterstitial();
	}
	
	/**
	 * Returns one item per entry of the shared imageUris, taking width and height from the same
	 * row of imageSizes. When the list is empty it is first filled with the six defaults, so the
	 * first call gives six items. imageUris must not hold more entries than imageSizes has rows.
	 */
	public static List<DesignerFrameItem> buildFrameItems(Context context) {
		List<DesignerFrameItem> frameItems = new ArrayList<DesignerFrameItem>();
		DesignerFrameItem frameItem = new DesignerFrameItem();
		
		if(imageUris.size() <= 0){
			Collections.addAll(imageUris, defaultImageUris);
		}
		
		for (int i = 0; i < imageUris.size(); i++) {
			frameItem = new DesignerFrameItem();
			frameItem.setImageUrl(imageUris.get(i));
			 frameItem.setWidth(imageSizes[i][0]);
			 frameItem.setHeight(imageSizes[i][1]);
			 frameItems.add(frameItem);
		}
		
		return frameItems;
	}
	
	
	boolean paused;
	Bitmap frameImage1;
	Bitmap frameImage2;
	
	/**
	 * Renders the neighbours of the current page into the two thumbnails, wrapping at both ends:
	 * page 0 shows page 5 as previous and page 1 as next, page 5 shows page 4 and page 0, and page
	 * 2 shows 1 and 3. The wrap uses defaultImageUris.length rather than the adapter's count. When
	 * frameImage1 or frameImage2 is null, renderFrame returns null and the thumbnails are cleared.
	 */
	public void refreshPreviews() {
		
		if (viewPager.getCurrentItem() == 0)
		{
			Bitmap renderedBitmap = renderFrame(defaultImageUris.length - 1);
			prevImage.setImageBitmap(renderedBitmap);
			prevImage.invalidate();
		} else {
			Bitmap renderedBitmap = renderFrame(viewPager.getCurrentItem() - 1);
			prevImage.setImageBitmap(renderedBitmap);
			prevImage.invalidate();
		}
		
		// On the last page the previous thumbnail is rendered again with index length - 2, which
		// equals current - 1 there, and next wraps to 0.
		if (viewPager.getCurrentItem() >= DesignerFrameData.defaultImageUris.length - 1)
		{
			Bitmap renderedBitmap = renderFrame(DesignerFrameData.defaultImageUris.length - 2);
			prevImage.setImageBitmap(renderedBitmap);
			prevImage.invalidate();
			
			Bitmap renderedBitmap1 = renderFrame(0);
			nextImage.setImageBitmap(renderedBitmap1);
			nextImage.invalidate();
		} else {
			Bitmap renderedBitmap = renderFrame(viewPager.getCurrentItem() + 1);
			nextImage.setImageBitmap(renderedBitmap);
			nextImage.invalidate();
		}
		
	}
	private ImageLoader imageLoader;
	private TextView titleView;
	@SuppressWarnings("unused")
	private Point displaySize;
	private int scrollState;
	
	/**
	 * Same compositing as the adapter's renderFrame, here feeding the thumbnails. The background
	 * is decoded with the application context and the frames with this activity.
	 */
	private Bitmap renderFrame(int index){
		
				
		Bitmap wallpaper = FrameCompositor.decodeSampledBitmapRecording(getApplicationContext(), waterfallIds[index]);
		
		int bgWidth = wallpaper.getWidth();
		int bgHeight = wallpaper.getHeight();
		
		float [][] photoBoundsA = getFrameBoundsC(waterfallIds[index]);
		
		float centerXA = photoBoundsA[0][0];
		float centerYA = photoBoundsA[0][1];
	    
	    float halfWidthA = photoBoundsA[0][2]/2;
	  	float halfHeightA = photoBoundsA[0][3]/2;
	  	
	  	RectF photoRectA = new RectF(centerXA - halfWidthA, centerYA - halfHeightA, centerXA + halfWidthA , centerYA + halfHeightA);
	  		    		
		float sample_size = bgWidth > bgHeight ? FrameCompositor.landscapeSampleSize :FrameCompositor.portraitSampleSize;
			
		sample_size = sample_size == 0 ? 1 : sample_size;
		RectF photoRectResource = new RectF(0, 0, wallpaper.getWidth() * sample_size, wallpaper.getHeight() * sample_size);
		RectF photoRectBackground = new RectF(0, 0, wallpaper.getWidth(), wallpaper.getHeight());
		Matrix transformationMatrix = new Matrix();
		transformationMatrix.setRectToRect(photoRectResource, photoRectBackground, Matrix.ScaleToFit.CENTER);
		RectF backgroundOfOrigSize = new RectF(photoRectResource);
		transformationMatrix.mapRect(backgroundOfOrigSize);
		transformationMatrix.mapRect(photoRectA);
		
		float [][] photoBoundsB = getFrameBoundsD(waterfallIds[index]);
		
		float centerXB = photoBoundsB[0][0];
		float centerYB = photoBoundsB[0][1];
	    
	    float halfWidthB = photoBoundsB[0][2]/2;
	  	float halfHeightB = photoBoundsB[0][3]/2;
	  
	  	RectF photoRectB = new RectF(centerXB	 - halfWidthB, centerYB - halfHeightB, centerXB +halfWidthB , centerYB + halfHeightB);
	    
	  	transformationMatrix.mapRect(photoRectB);
		
		if(frameImage1!=null && frameImage2!=null){
			
			Bitmap preview = Bitmap.createBitmap(wallpaper.getWidth(), wallpaper.getHeight(), Bitmap.Config.ARGB_8888 );
		    Paint paint = new Paint();
		    Canvas canvas = new Canvas(preview);
		  
		    canvas.drawBitmap(wallpaper, null, backgroundOfOrigSize, null);
		    
		    // each frame: cut its opening out of the scene, put the sample photo behind it, then draw the frame over it
			  // The same index selects the background, both bounds and both frame pairs.
			  int resourceId = frameIdsA[index];
			  int blackresourceId = frameBlackIdsA[index];
			   
			  Bitmap frmResourceBmpA = FrameCompositor.decodeSampledBitmap(this, resourceId);
			  Bitmap frmResourceBlackBmpA = FrameCompositor.decodeSampledBitmap(this, blackresourceId);
		
			  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		      canvas.drawBitmap(frmResourceBlackBmpA, null, photoRectA, paint);
		      
		      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		      canvas.drawBitmap(frameImage1, null, photoRectA, paint);
		      
		      canvas.drawBitmap(frmResourceBmpA, null, photoRectA, null);
	
		      int resourceId1 = frameIdsB[index];
			  int blackresourceId1 = frameBlackIdsB[index];
			   
			  Bitmap frmResourceBmpB = FrameCompositor.decodeSampledBitmap(this, resourceId1);
			  Bitmap frmResourceBlackBmpB = FrameCompositor.decodeSampledBitmap(this, blackresourceId1);
		
			  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		      canvas.drawBitmap(frmResourceBlackBmpB, null, photoRectB, paint);
		      
		      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		      canvas.drawBitmap(frameImage2, null, photoRectB, paint);
		      
		      canvas.drawBitmap(frmResourceBmpB, null, photoRectB, null);
		      
			return preview;
		}else{
			return null;
		}
		
	}
		
	public void openFrameEditor(){
		
		// Saved here so onResume can return to this page after the editor closes.
		currentIndex = viewPager.getCurrentItem();
		
		File file = ImageLoader.getInstance().getDiskCache().get(imageUris.get(currentIndex));
		
		if(file.exists() || imageUris.get(currentIndex).contains("drawable://" )){
			
			Intent intent;
			if(currentIndex == 0 || currentIndex == 1 || currentIndex == 2){
			intent = new Intent(FrameSelectionForDesignerFrame.this, ActivityDesignerFrameLandscape.class);
			}else{
			intent = new Intent(FrameSelectionForDesignerFrame.this, ActivityDesignerFramePortrait.class);
			}
			intent.putExtra("frameindex", currentIndex);
			intent.putExtra("fnumberofPhotoSelection", photoCount);
			startActivity(intent);
		}
		else
			Toast.makeText(this, R.string.msg_check_internet, Toast.LENGTH_SHORT).show();
		
	}
	
	@Override
	public void onBackPressed() {
		
		// Shows an interstitial if one is ready, then leaves through the normal back handling.
		if (AdManager.isInterstitialReady(getApplication()))
			AdManager.showInterstitial();
		super.onBackPressed();
	}
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	protected void onResume() {
		// paused is false on the first resume after onCreate, which already built the pager. Later
		// resumes rebuild it with freshly decoded photos and a new adapter, then return to
		// currentIndex.
		if (paused)
		{
			paused = false;
			initPager();
			viewPager.setCurrentItem(currentIndex);
		}
		
		super.onResume();
	}
	
	/**
	 * Uses Display.getSize where the platform has it. It falls back to the deprecated getWidth and
	 * getHeight when that call throws NoSuchMethodError.
	 */
	@SuppressLint("NewApi")
	@Deprecated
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
	
	  /**
	   * Order matters here. The photos must be decoded before the adapter and refreshPreviews use
	   * them, and refreshPreviews runs after setAdapter so that getCurrentItem refers to the new
	   * adapter.
	   */
	  private void initPager() {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			displaySize = getDisplaySize(display);
			
			frameImage1 = BitmapFactory.decodeResource(getResources(),
			        R.drawable.model1);
			frameImage2 = BitmapFactory.decodeResource(getResources(),
			        R.drawable.model2);
			
			pagerAdapter = new DesignerFramePagerAdapter(this, frameItems, frameImage1, frameImage2, displaySize);
			pagerAdapter.refresh();
			viewPager.setAdapter(pagerAdapter);
			refreshPreviews();
		}
	
	/**
	 * Next with wrap: the last page goes to page 0, any other page moves one on.
	 */
	public void onNext(View view) {
		if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1) {
			viewPager.setCurrentItem(0);
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
		}
	}
	
	/**
	 * Previous with wrap: page 0 goes to the last page, any other page moves one back.
	 */
	public void onPrevious(View view) {
		if (viewPager.getCurrentItem() == 0) {
			viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
		} else {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the shared list makes the next buildFrameItems refill it with the defaults.
		if(DesignerFrameData.imageUris.size() > 0){
			DesignerFrameData.imageUris.clear();
		}
	
		super.onDestroy();
	}
	
	/**
	 * With fromShapeCollage true, starts the Flickr search for a result under flickrRequestCode.
	 * Otherwise it starts the search with frameindex -1 and expects no result here.
	 */
	public void onClickSearch(View view){
		
    	if(fromShapeCollage){
    		Intent intent = new Intent(this, FlickrActivity.class);
    		intent.putExtra("isFromShapeCollage", fromShapeCollage);
	    	this.startActivityForResult(intent, flickrRequestCode);
    	}else{
    		Intent intent = new Intent(this, FlickrActivity.class);
    		intent.putExtra("isFromShapeCollage", fromShapeCollage);
    		intent.putExtra("frameindex" , -1);
	    	this.startActivity(intent);
    	}
	}
	
	private final int flickrRequestCode = 100;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes the "url" and "license" extras back as RESULT_OK and finishes, whatever the
		// result code; with no data both are null.
		if (requestCode == flickrRequestCode) {
	        
	        String licenseUrl = data != null ? data.getStringExtra("license") : null;
	        String originalImage = data != null ? data.getStringExtra("url") : null;
	        
	         Intent intent = new Intent();
	         
	         intent.putExtra("url", originalImage);
	         intent.putExtra("license", licenseUrl);
	         setResult(RESULT_OK, intent);
	         
	        finish();
	       
			
		}
	}
}
