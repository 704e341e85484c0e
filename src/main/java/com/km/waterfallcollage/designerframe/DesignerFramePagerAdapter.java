/*
 * Pager adapter that builds each page as a new full-size ImageView showing a rendered preview: the
 * background for that position, with two photos composited into its two frames. The position
 * indexes the static tables in DesignerFrameData directly. The page view itself serves as the key
 * object, so isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.km.waterfallcollage.designerframe;

import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameBlackIdsA;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameBlackIdsB;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameIdsA;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.frameIdsB;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.getFrameBoundsC;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.getFrameBoundsD;
import static com.km.waterfallcollage.designerframe.DesignerFrameData.waterfallIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.waterfallcollage.frame.FrameCompositor;

import java.util.List;

public class DesignerFramePagerAdapter extends PagerAdapter {

	private Context context;
	private List<DesignerFrameItem> frameItems;
	private Bitmap currentBitmap;
	private ImageLoader imageLoader;
	/**
	 * The photos placed inside frame A and frame B. If either is null, renderFrame returns null
	 * and every page stays blank.
	 */
	private Bitmap frameImage1;
	private Bitmap frameImage2;

	public DesignerFramePagerAdapter(Context context,List<DesignerFrameItem> frameItems, Bitmap frameImage1, Bitmap frameImage2, Point displaySize) {
		this.context = context;
		this.frameItems = frameItems;
		
		imageLoader = ImageLoader.getInstance();
		
		this.frameImage1 = frameImage1;
		this.frameImage2 = frameImage2;
	}

	@Override
	public int getCount() {
		return frameItems.size();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	
	
	/**
	 * Holds only the most recently instantiated page, even though the pager keeps neighbouring
	 * pages alive at the same time.
	 */
	ImageView currentView;
	@Override
	public Object instantiateItem(View collection, int position) {
		
		currentView = new ImageView(context);
		ViewPager.LayoutParams params = new ViewPager.LayoutParams();
		params.width = ViewPager.LayoutParams.MATCH_PARENT;
		params.height = ViewPager.LayoutParams.MATCH_PARENT;
		currentView.setLayoutParams(params);
		
		// A null result leaves the ImageView without a bitmap instead of failing.
		currentBitmap = renderFrame(position);
		if (currentBitmap != null) {
			currentView.setImageBitmap(currentBitmap);
		}
		// Pages whose item is wider than tall, rows 0 to 2 of imageSizes at 800 by 480, are
		// cropped to fill; taller pages keep ImageView's default FIT_CENTER.
		if(frameItems.get(position).getWidth() > frameItems.get(position).getHeight()){
			currentView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		currentView.invalidate();
		
		((ViewPager) collection).addView(currentView);
		return currentView;
	}

	@Override
	public void destroyItem(final View collection, final int position, final Object view) {
		((ViewPager) collection).removeView((ImageView) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	/**
	 * Precondition: index is 0 to 5, and the background decodes to a non-null bitmap, because its
	 * width is read straight away.
	 */
	private Bitmap renderFrame(int index) {
		
		//image background
		Bitmap wallpaper = FrameCompositor.decodeSampledBitmapRecording(context, waterfallIds[index]);
	
		int bgWidth = wallpaper.getWidth();
		int bgHeight = wallpaper.getHeight();
		
		float [][] photoBoundsA = getFrameBoundsC(waterfallIds[index]);
		
		// Turns frame A's centre and size into corners. For row 0 of frameBoundsC, centre (170,
		// 305) and size 281 by 318 give (29.5, 146) to (310.5, 464).
		float centerXA = photoBoundsA[0][0];
		float centerYA = photoBoundsA[0][1];
	    
	    float halfWidthA = photoBoundsA[0][2]/2;
	  	float halfHeightA = photoBoundsA[0][3]/2;
	  	
	  	RectF photoRectA = new RectF(centerXA - halfWidthA, centerYA - halfHeightA, centerXA + halfWidthA , centerYA + halfHeightA);
	  		    		
		float sample_size = bgWidth > bgHeight ? FrameCompositor.landscapeSampleSize :FrameCompositor.portraitSampleSize;
			
		// A sample size of 0 is treated as 1, so the source rectangle never collapses to zero.
		sample_size = sample_size == 0 ? 1 : sample_size;
		// The bounds are treated as coordinates in a space sample_size times larger than the
		// decoded bitmap. Mapping that rectangle onto the bitmap keeps the same aspect ratio, so
		// every point is scaled by 1 / sample_size with no offset. With sample size 2, the frame A
		// rectangle above becomes (14.75, 73) to (155.25, 232).
		RectF photoRectResource = new RectF(0, 0, wallpaper.getWidth() * sample_size, wallpaper.getHeight() * sample_size);
		RectF photoRectBackground = new RectF(0, 0, wallpaper.getWidth(), wallpaper.getHeight());
		Matrix transformationMatrix = new Matrix();
		transformationMatrix.setRectToRect(photoRectResource, photoRectBackground, Matrix.ScaleToFit.CENTER);
		RectF backgroundOfOrigSize = new RectF(photoRectResource);
		// backgroundOfOrigSize maps back to exactly the decoded bitmap's rectangle, so the
		// wallpaper is drawn unscaled.
		transformationMatrix.mapRect(backgroundOfOrigSize);
		transformationMatrix.mapRect(photoRectA);
		
		float [][] photoBoundsB = getFrameBoundsD(waterfallIds[index]);
		
		float centerXB = photoBoundsB[0][0];
		float centerYB = photoBoundsB[0][1];
	    
	    float halfWidthB = photoBoundsB[0][2]/2;
	  	float halfHeightB = photoBoundsB[0][3]/2;
	  
	  	RectF photoRectB = new RectF(centerXB	 - halfWidthB, centerYB - halfHeightB, centerXB +halfWidthB , centerYB + halfHeightB);
	    
	  	// Frame B goes through the same matrix, so both frames share one coordinate space.
	  	transformationMatrix.mapRect(photoRectB);
		
		if(frameImage1!=null && frameImage2!=null){
		
			Bitmap preview = Bitmap.createBitmap(wallpaper.getWidth(), wallpaper.getHeight(), Bitmap.Config.ARGB_8888 );
		    Paint paint = new Paint();
		    Canvas canvas = new Canvas(preview);
		  
		    canvas.drawBitmap(wallpaper, null, backgroundOfOrigSize, null);
		    
		    // each frame: cut its opening out of the scene, put the sample photo behind it, then draw the frame over it
			  int resourceId = frameIdsA[index];
			  int blackresourceId = frameBlackIdsA[index];
			   
			  Bitmap frmResourceBmpA = FrameCompositor.decodeSampledBitmap(context, resourceId);
			  Bitmap frmResourceBlackBmpA = FrameCompositor.decodeSampledBitmap(context, blackresourceId);
		
			  // DST_OUT clears the scene wherever the mask has alpha, leaving a transparent
			  // opening.
			  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		      canvas.drawBitmap(frmResourceBlackBmpA, null, photoRectA, paint);
		      
		      // DST_OVER draws frameImage1 behind what remains, so it shows only through the
		      // opening; without the cut, the opaque scene would hide it entirely.
		      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		      canvas.drawBitmap(frameImage1, null, photoRectA, paint);
		      
		      // A null paint draws normally, so the visible frame lies over both the photo and the
		      // scene.
		      canvas.drawBitmap(frmResourceBmpA, null, photoRectA, null);
	
		      int resourceId1 = frameIdsB[index];
			  int blackresourceId1 = frameBlackIdsB[index];
			   
			  Bitmap frmResourceBmpB = FrameCompositor.decodeSampledBitmap(context, resourceId1);
			  Bitmap frmResourceBlackBmpB = FrameCompositor.decodeSampledBitmap(context, blackresourceId1);
		
			  paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		      // Frame B is composited after frame A, so where their rectangles overlap, B's cut
		      // also clears part of A.
		      canvas.drawBitmap(frmResourceBlackBmpB, null, photoRectB, paint);
		      
		      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
		      canvas.drawBitmap(frameImage2, null, photoRectB, paint);
		      
		      canvas.drawBitmap(frmResourceBmpB, null, photoRectB, null);
		      
			return preview;
		}else{
			return null;
		}
		
	}
	
}
