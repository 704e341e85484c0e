package com.km.waterfallcollage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.designerframe.DesignerFrameTest;
import com.km.waterfallcollage.textoverimageview.DrawViewForDesignerFrame;
import com.km.waterfallcollage.textoverimageview.ImageOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Touches on DrawViewForDesignerFrame, the reference caller of CollageItemTouch: a 200x100 photo
 * placed with its centre at (500, 500).
 */
@RunWith(RobolectricTestRunner.class)
public class CollageItemTouchTest {
    private DrawViewForDesignerFrame view;
    private ImageOverlay photo;
    private final List<Object> taps = new ArrayList<>();

    @Before
    public void placePhoto() {
        view = new DrawViewForDesignerFrame(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        view.setOnTapListener(new DrawViewForDesignerFrame.OnTapListener() {
            @Override
            public void onTap(Object item, CollageItemTouch.TouchPoint touch) {
                taps.add(item);
            }
        });
        photo = new ImageOverlay(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888),
                RuntimeEnvironment.getApplication().getResources(), true);
        view.addItem(photo);
        view.applyResourcesToLast(RuntimeEnvironment.getApplication(), new RectF(400, 450, 600, 550));
    }

    @Test
    public void oneFingerDragMovesThePhotoAndIsNoTap() {
        touch(MotionEvent.ACTION_DOWN, 510, 505);
        touch(MotionEvent.ACTION_MOVE, 610, 555);
        touch(MotionEvent.ACTION_UP, 610, 555);

        assertEquals(600, photo.getX(), 0.01);
        assertEquals(550, photo.getY(), 0.01);
        assertEquals(200, photo.getWidth(), 0.01);
        assertTrue(taps.isEmpty());
    }

    @Test
    public void twoFingerPinchScalesAndTurnsThePhoto() {
        touch(MotionEvent.ACTION_DOWN, 450, 500);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 450, 500, 550, 500);
        // The fingers spread from 100 to 200 px apart and turn a quarter round about (500, 500).
        touch(MotionEvent.ACTION_MOVE, 500, 400, 500, 600);

        assertEquals(400, photo.getWidth(), 0.5);
        assertEquals(200, photo.getHeight(), 0.5);
        assertEquals(Math.PI / 2, photo.getRotation(), 0.001);
        assertEquals(500, photo.getX(), 0.01);
        // Now standing upright: 200 wide and 400 high on screen.
        assertTrue(photo.hitTest(500, 680));
        assertFalse(photo.hitTest(680, 500));
    }

    @Test
    public void aTapIsReportedOnThePhotoOnlyAndAHitTestMissesOutsideIt() {
        touch(MotionEvent.ACTION_DOWN, 590, 540);
        touch(MotionEvent.ACTION_UP, 592, 541);
        assertEquals(1, taps.size());
        assertSame(photo, taps.get(0));

        touch(MotionEvent.ACTION_DOWN, 500, 560);
        touch(MotionEvent.ACTION_MOVE, 700, 700);
        touch(MotionEvent.ACTION_UP, 700, 700);
        assertEquals(1, taps.size());
        assertEquals(500, photo.getX(), 0.01);
        assertFalse(photo.hitTest(601, 500));
        assertTrue(photo.hitTest(599, 549));
    }

    /** Sends an event with one finger per (x, y) pair in xy. */
    private void touch(int action, float... xy) {
        MotionEvent e = DesignerFrameTest.touch(action, xy);
        view.onTouchEvent(e);
        e.recycle();
    }
}
