/*
 * Shows each frame's image as one full-page ViewPager page. Every page gets a new ImageView, and
 * the shared ImageLoader fetches its image asynchronously from the frame's URI; landscape frames
 * switch to center-crop once the load completes. The view itself is the page key, which
 * destroyItem removes and isViewFromObject compares by identity.
 */
package com.km.waterfallcollage.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class FramePagerAdapter extends PagerAdapter {
    private Context context;
    private List<Frame> frames;
    private ImageLoader imageLoader;

    public FramePagerAdapter(Context context,List<Frame> frames){
        this.context=context;
        // Kept by reference, so getCount reflects later changes to the caller's list once refresh
        // is called.
        this.frames=frames;
        imageLoader= ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return frames.size();
    }

    public void refresh(){
        // getItemPosition is not overridden, so the default keeps pages that already exist; only
        // the page count is read again.
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(View container,final int position) {
        final ImageView imageView =new ImageView(context);
        ViewPager.LayoutParams params= new ViewPager.LayoutParams();
        params.width= ViewPager.LayoutParams.MATCH_PARENT;
        params.height= ViewPager.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(params);
        imageLoader.displayImage(frames.get(position).getImageUrl(), imageView,new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Landscape frames fill the page
                if(frames.get(position).getWidth()>frames.get(position).getHeight()){
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.invalidate();
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        ((ViewPager) container).addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((ImageView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }


}
