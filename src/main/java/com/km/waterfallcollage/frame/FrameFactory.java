/*
 * Builds the selectable collage frames from fixed tables, or a one-off frame from a given width.
 * loadFrames walks frameUris and, for the same index, reads one row from each layout table and one
 * size from frameSizes. Every table therefore needs one row per URI, in the same order. Each row
 * becomes a Spot and a square bounding Rect.
 */
package com.km.waterfallcollage.frame;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.km.waterfallcollage.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameFactory {
    /**
     * The five bundled drawables, matching the first five frameUris entries.
     */
    public static final int[] frameDrawables={R.drawable.waterfall0,
            R.drawable.waterfall1,
            R.drawable.waterfall2,
            R.drawable.waterfall3,
            R.drawable.waterfall4
    };

    /**
     * Shared static list that loadFrames clears and refills with frameUris on each call.
     */
    public  static ArrayList<String> uriList = new ArrayList<String>();
    /**
     * Frame server base address (setting "frames.base"); frames 5 to 13 are fetched from it.
     */
    public static final String framesBase = System.getProperty("frames.base", "http://127.0.0.1:8765/");
    /**
     * Must stay declared after framesBase, because static fields initialize in text order; moved
     * above it, the last nine entries would start with null. The base is read once when the class
     * loads, so later changes to the property have no effect.
     */
    public static String frameUris[] = {"drawable://" +R.drawable.waterfall0,
            "drawable://" +R.drawable.waterfall1,
            "drawable://" +R.drawable.waterfall2,
            "drawable://" +R.drawable.waterfall3,
            "drawable://" +R.drawable.waterfall4,
            framesBase + "waterfall5.jpg",
            framesBase + "waterfall6.jpg",
            framesBase + "waterfall7.jpg",
            framesBase + "waterfall8.jpg",
            framesBase + "waterfall9.jpg",
            framesBase + "waterfall10.jpg",
            framesBase + "waterfall11.jpg",
            framesBase + "waterfall12.jpg",
            framesBase + "waterfall13.jpg"};

    public static String fallbackUris[] = {"drawable://" +R.drawable.waterfall0,
            "drawable://" +R.drawable.waterfall1,
            "drawable://" +R.drawable.waterfall2,
            "drawable://" +R.drawable.waterfall3,
            "drawable://" +R.drawable.waterfall4,
            framesBase + "waterfall5.jpg",
            framesBase + "waterfall6.jpg",
            framesBase + "waterfall7.jpg",
            framesBase + "waterfall8.jpg",
            framesBase + "waterfall9.jpg",
            framesBase + "waterfall10.jpg",
            framesBase + "waterfall11.jpg",
            framesBase + "waterfall12.jpg",
            framesBase + "waterfall13.jpg"};

    /**
     * Each row is {centerX, centerY, radiusX, radiusY} in frame pixels for the URI at the same
     * index; the outer circle radius is radiusX plus radiusY.
     */
    public final static int [][] circleLayoutsA = {
           {650,130,90,0},
            {120,100,90,0},
            {650,170,100,0},
            {160,135,90,0},
            {150,170,100,0},

            {150,200,100,0},
            {600,120,90,0},
            {140,140,90,0},
            {150,130,100,0},
            {150,200,100,0},

            {340,120,90,0},
            {150,100,80,0},
            {150,180,100,0},
            {640,180,100,0},
    };


    public final static int [][] circleLayoutsB = {
            {110,130,90,0},
            {550,180,80,0},
            {170,150,100,0},
            {530,100,90,0},
            {530,130,90,0},

            {510,100,100,0},
            {200,130,90,0},
            {510,140,90,0},
            {590,130,80,0},
            {500,130,100,0},

            {340,440,90,0},
            {300,500,100,0},
            {200,440,90,0},
            {110,130,90,0},
    };

    /**
     * {width, height} for each URI index; rows 10 to 12 are portrait 480x800, and the others are
     * landscape 800x480.
     */
    public final static int [][] frameSizes= {
            {800,480},
            {800,480},
            {800,480},
            {800,480},
            {800,480},

            {800,480},
            {800,480},
            {800,480},
            {800,480},
            {800,480},

            {480,800},
            {480,800},
            {480,800},
            {800,480},
    };


    private final static int [][][] layoutSets = {circleLayoutsA,circleLayoutsB};

    public static List<Frame> loadFrames(Context context, int lCount)
    {
        Log.v("test", "loadFrames "+lCount);
        List<Frame> frames=new ArrayList<Frame>();
        Frame frame =new Frame();
        uriList.clear();
        Collections.addAll(uriList, frameUris);
        for(int j=0; j<uriList.size();j++){
            String  uri= uriList.get(j);
            frame=new Frame();
            frame.setImageUrl(uri);
            List<Rect> rects =new ArrayList<Rect>();
            List<Spot> points=new ArrayList<Spot>();
            // An lCount of 0 or less gives frames with no spots, 1 uses only set A, and 2 or more
            // uses both, since there are only two sets.
            for(int i=0;i<layoutSets.length;i++){
                if(i >= lCount)
                    break;
                // Square box around the outer circle; for example, {650,130,90,0} gives left 560,
                // top 40, right 740, bottom 220.
                Rect rect =new Rect(layoutSets[i][j][0]-(layoutSets[i][j][2]+layoutSets[i][j][3]),layoutSets[i][j][1]-(layoutSets[i][j][2]+layoutSets[i][j][3])
                        ,layoutSets[i][j][0]+(layoutSets[i][j][2]+layoutSets[i][j][3]),layoutSets[i][j][1]+(layoutSets[i][j][2]+layoutSets[i][j][3]));
                Spot spot =new Spot();
                spot.setX(layoutSets[i][j][0]);
                spot.setY(layoutSets[i][j][1]);
                spot.setRadiusX(layoutSets[i][j][2]);
                spot.setRadiusY(layoutSets[i][j][3]);
                points.add(spot);
                // The spot is kept even when its box is empty, so points and rects differ in
                // length when the radii sum to zero or less.
                if(rect.width()>0  && rect.height()>0){
                    rects.add(rect);
                }
            }

            frame.setPoints(points);
            frame.setRects(rects);
            frame.setWidth(frameSizes[j][0]);
            frame.setHeight(frameSizes[j][1]);
            frames.add(frame);
        }
        return frames;
    }


    public static Frame createFrame(Context context, int width, int height, String imageUrl, boolean landscape)
    {
        // width/3 is integer division before the float conversion; for example, width 900 gives
        // radius 300, offset 210 and distance 90.
        float radius=width/3;
        int offset =(int)(radius*0.7f);

        int distance = (int)(radius*0.3f);
        Frame frame =new Frame();

        frame.setImageUrl(imageUrl);
        List<Rect> rects =new ArrayList<Rect>();
        List<Spot> points=new ArrayList<Spot>();

        // Top-left box of width 2*(offset+distance) and height offset+distance, inset 10 pixels;
        // for width 900 it is (10,10,610,310), giving a spot at (310,160) with radii 105 and 45.
        Rect rect =new Rect(10,10,offset+distance+(offset+distance)+10,offset+distance+10);
        Spot spot =new Spot();
        spot.setX(rect.centerX());
        spot.setY(rect.centerY());
        spot.setRadiusX(offset/2);
        spot.setRadiusY(distance/2);
        points.add(spot);
        if(rect.width()>0  && rect.height()>0){
            rects.add(rect);
        }
        if(landscape)
        {
            // Box of the same size, placed 10 pixels from the right edge; for width 900 it is
            // (290,10,890,310), centered at (590,160).
            rect = new Rect(width-(10+(offset+distance)+(offset+distance)), 10, width-10, offset + distance + 10);
            Spot spot2 = new Spot();
            spot2.setX(rect.centerX());
            spot2.setY(rect.centerY());
            spot2.setRadiusX(offset / 2);
            spot2.setRadiusY(distance / 2);
            points.add(spot2);
            if (rect.width() > 0 && rect.height() > 0) {
                rects.add(rect);
            }
        }

        frame.setPoints(points);
        frame.setRects(rects);
        frame.setWidth(width);
        frame.setHeight(height);


        return frame;
    }
}
