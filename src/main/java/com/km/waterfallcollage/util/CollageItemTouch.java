package com.km.waterfallcollage.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.km.waterfallcollage.textoverimageview.ImageOverlay;

import java.util.List;

/**
 * Moves, pinch-scales and rotates the item under the fingers of a collage view. One finger drags;
 * two fingers also scale with their distance and rotate with their angle. A touch that ends
 * without moving is reported as a tap on the item.
 */
public class CollageItemTouch {
    /** A touch that moves further than this, in pixels, is no longer a tap. */
    private static final float TAP_SLOP = 20;
    /** Two fingers closer than this, in pixels, do not scale or rotate. */
    private static final float MIN_SPAN = 10;

    private TouchCallback callback;
    private TouchPoint current = new TouchPoint();
    private ImageOverlay.EditCallback start = new ImageOverlay.EditCallback();
    private ImageOverlay.EditCallback edit = new ImageOverlay.EditCallback();
    private Object target;
    private float startX, startY, startSpan, startAngle;
    private boolean multiTouch;
    private boolean tapPossible;
    private float downX, downY;

    public CollageItemTouch(TouchCallback callback) {
        this.callback = callback;
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current.set(event, -1, true);
                target = callback.findTouchTarget(current);
                tapPossible = target != null;
                downX = current.getX();
                downY = current.getY();
                if (target != null) {
                    callback.onDrag(target, current);
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                current.set(event, -1, true);
                tapPossible = false;
                if (target != null) {
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                current.set(event, event.getActionIndex(), true);
                if (target != null) {
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                current.set(event, -1, true);
                if (Math.abs(current.getX() - downX) > TAP_SLOP || Math.abs(current.getY() - downY) > TAP_SLOP) {
                    tapPossible = false;
                }
                if (target != null) {
                    move();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current.set(event, -1, false);
                if (target != null) {
                    if (tapPossible && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        TouchPoint tap = new TouchPoint();
                        tap.copyFrom(current);
                        callback.onItemTouched(target, tap);
                    }
                    callback.onDrag(null, current);
                }
                target = null;
                tapPossible = false;
                break;
        }
        return true;
    }

    /** Records the item's state and the fingers' positions that later moves are measured from. */
    private void anchor() {
        callback.fillEditParams(target, start);
        startX = current.getX();
        startY = current.getY();
        multiTouch = current.getCount() >= 2;
        if (multiTouch) {
            startSpan = current.span();
            startAngle = current.angle();
        }
    }

    private void move() {
        float x = start.getX() + current.getX() - startX;
        float y = start.getY() + current.getY() - startY;
        float ratio = 1, turn = 0;
        if (multiTouch && current.getCount() >= 2 && startSpan > MIN_SPAN && current.span() > MIN_SPAN) {
            ratio = current.span() / startSpan;
            turn = current.angle() - startAngle;
        }
        edit.apply(x, y, start.hasScale(), start.getScale() * ratio, start.hasScaleXY(),
                start.getScaleX() * ratio, start.getScaleY() * ratio, start.hasAngle(), start.getAngle() + turn);
        callback.applyEdit(target, edit, current);
    }

    /**
     * Fills params with a CanvasItem's centre, mean size and angle: the item scales uniformly and
     * rotates. Serves the views' TouchCallback.fillEditParams.
     */
    public static void fillItemParams(Object item, ImageOverlay.EditCallback params) {
        CanvasItem c = (CanvasItem) item;
        params.apply(c.getX(), c.getY(), true, (c.getWidth() + c.getHeight()) / 2, false,
                c.getWidth(), c.getHeight(), true, c.getRotation());
    }

    /**
     * The last CanvasItem in items under the touch, which is the one drawn on top, or null.
     * Serves the views' TouchCallback.findTouchTarget.
     */
    public static Object topmostItemAt(List<Object> items, TouchPoint touch) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((CanvasItem) items.get(i)).hitTest(touch.getX(), touch.getY()))
                return items.get(i);
        }
        return null;
    }

    /**
     * Moves a dragged item to the end of items, so it draws on top; a null item changes nothing.
     * Serves the views' TouchCallback.onDrag.
     */
    public static void bringToTop(List<Object> items, Object item) {
        if (item != null) {
            items.remove(item);
            items.add(item);
        }
    }

    /**
     * The fingers of one touch event: their positions and sizes.
     */
    public static class TouchPoint {
        private static final int MAX_POINTERS = 10;
        private float[] xs = new float[MAX_POINTERS];
        private float[] ys = new float[MAX_POINTERS];
        private float[] radii = new float[MAX_POINTERS];
        private int count;
        private boolean active;

        public TouchPoint() {
        }

        /** Reads the fingers of event, leaving out the one at skipIndex (a finger going up). */
        void set(MotionEvent event, int skipIndex, boolean active) {
            this.active = active;
            count = 0;
            for (int i = 0; i < event.getPointerCount() && count < MAX_POINTERS; i++) {
                if (i == skipIndex) {
                    continue;
                }
                xs[count] = event.getX(i);
                ys[count] = event.getY(i);
                radii[count] = event.getSize(i);
                count++;
            }
        }

        /** The first finger, or the midpoint of the first two. */
        public float getX() {
            return count >= 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return count >= 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        /** Whether a finger is down. */
        public boolean isActive() {
            return active;
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        /** The finger sizes as MotionEvent reports them (0..1). */
        public float[] getRadii() {
            return radii;
        }

        public int getCount() {
            return count;
        }

        public void copyFrom(TouchPoint other) {
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTERS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTERS);
            System.arraycopy(other.radii, 0, radii, 0, MAX_POINTERS);
            count = other.count;
            active = other.active;
        }

        /**
         * While a finger is down, draws the touch markers with paint in green: a circle around
         * each of the first two fingers and a line between them.
         */
        public void drawMarkers(Canvas canvas, Paint paint) {
            if (active) {
                paint.setColor(Color.GREEN);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);

                int n = Math.min(count, 2);
                for (int i = 0; i < n; i++)
                    canvas.drawCircle(xs[i], ys[i], radii[i] * 20.0f * 2.0f, paint);

                if (n == 2) {
                    paint.setStrokeWidth(2);
                    canvas.drawLine(xs[0], ys[0], xs[1], ys[1], paint);
                }
            }
        }

        float span() {
            return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
        }

        float angle() {
            return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }
    }

    /**
     * The view whose items are moved.
     */
    public interface TouchCallback {
        /** The item under the touch, or null. */
        Object findTouchTarget(TouchPoint touch);

        /** A drag starts on item, or ends (item null). */
        void onDrag(Object item, TouchPoint touch);

        /** Fills params with the item's current centre, size and angle. */
        void fillEditParams(Object item, ImageOverlay.EditCallback params);

        /** Applies the new centre, size and angle to the item; returns whether it changed. */
        boolean applyEdit(Object item, ImageOverlay.EditCallback params, TouchPoint touch);

        /** The item was tapped. */
        void onItemTouched(Object item, TouchPoint touch);
    }
}
