package com.km.waterfallcollage.frame;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.c.a.b.d_2;

import java.util.List;

/**
 * One full-size ImageView per Frame. The view is also the page key returned from instantiateItem
 * and matched in isViewFromObject.
 */
public class FramePagerAdapter extends PagerAdapter {
    private Context context;
    private List<Frame> frames;
    private d_2 imageLoader;

    public FramePagerAdapter(Context context,List<Frame> frames){
        this.context=context;
        this.frames=frames;
        imageLoader= d_2.a();
    }

    @Override
    public int getCount() {
        return frames.size();
    }

    /**
     * Existing pages are not rebuilt, because getItemPosition is not overridden and PagerAdapter's
     * default keeps them. Only the page count is re-read.
     */
    public void refresh(){
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(View container,final int position) {
        final ImageView imageView =new ImageView(context);
        ViewPager.LayoutParams params= new ViewPager.LayoutParams();
        params.width= ViewPager.LayoutParams.MATCH_PARENT;
        params.height= ViewPager.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(params);
        // The image loads asynchronously. Of the four listener methods, only the one receiving the
        // loaded Bitmap does anything.
        imageLoader.a(frames.get(position).getImageUrl(), imageView,new com.c.a.b.f.a() {
            @Override
            public void a(String imageUri, View view) {

            }

            @Override
            public void a(String imageUri, View view, com.c.a.b.a.b failReason) {

            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                // Landscape frames fill the page
                if(frames.get(position).getWidth()>frames.get(position).getHeight()){
                    // Portrait and square frames keep ImageView's default FIT_CENTER.
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.invalidate();
                }
            }

            @Override
            public void b(String imageUri, View view) {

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
        return view==((ImageView)object);
    }


}
