package com.km.waterfallcollage.cutpaste.util.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.CanvasItem;
import com.km.waterfallcollage.util.CollageItemTouch;

import java.util.ArrayList;
import java.util.List;

/**
 * The cut and paste canvas: the photo fitted and centred in the view. In cut mode a finger stroke
 * draws a closed outline that ends in Callback.onCutCompleted. In paste mode cut-outs, stickers and
 * text are placed over the photo, moved, pinched and rotated, and a tap reports the item.
 */
public class StickerView extends View implements CollageItemTouch.TouchCallback {

    public interface Callback {
        /**
         * area is the outline's bounding rect and path the outline, both in view coordinates;
         * points are the stroke's samples, in a list the receiver may change.
         */
        void onCutCompleted(RectF area, Path path, List<Point> points);

        void onItemTouched(Object item, CollageItemTouch.TouchPoint touch);

        void onTextureSelected(int texture);
    }

    /** The photo's on-screen rect. */
    public Rect imageRect = new Rect();
    /** The photo's margins in the view: left, top, right, bottom. */
    public Rect displayRect = new Rect();

    private Bitmap photo;
    private boolean cutMode;
    private StickerActivity.CutMode cutShape = StickerActivity.CutMode.FREE_FORM;
    private Callback callback;
    private int backgroundColor = Color.TRANSPARENT;

    private ArrayList<Object> items = new ArrayList<Object>();
    private CollageItemTouch touchController = new CollageItemTouch(this);
    private CollageItemTouch.TouchPoint dragState = new CollageItemTouch.TouchPoint();

    private Path cutPath;
    private ArrayList<Point> cutPoints = new ArrayList<Point>();
    private float lastX, lastY;
    private boolean magnifier;
    /** The finger's point while the magnifier is on and a finger is down, else null. */
    private PointF loupeAt;

    private Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint outlinePaint = new Paint();
    private Paint outlineShadowPaint = new Paint();
    private Paint helperPaint = new Paint();
    private Paint loupePaint = new Paint();

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineShadowPaint.setAntiAlias(true);
        outlineShadowPaint.setStyle(Paint.Style.STROKE);
        outlineShadowPaint.setStrokeWidth(5);
        outlineShadowPaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        loupePaint.set(outlinePaint);
        loupePaint.setPathEffect(null);
    }

    public void setOnActionListener(Callback callback) {
        this.callback = callback;
    }

    public void setCutMode(StickerActivity.CutMode mode) {
        cutShape = mode;
    }

    public StickerActivity.CutMode getCutMode() {
        return cutShape;
    }

    /** Turns the magnifier on or off; returns true when it is now on. */
    public boolean toggleMagnifier() {
        magnifier = !magnifier;
        return magnifier;
    }

    public void setMode(boolean isCut) {
        cutMode = isCut;
        resetCut();
    }

    public void setPhoto(Bitmap bitmap) {
        photo = bitmap;
        layoutPhoto();
        invalidate();
    }

    public Bitmap getBitmap() {
        return photo;
    }

    public void setBackgroundTexture(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void resetCut() {
        cutPath = null;
        cutPoints = new ArrayList<Point>();
        invalidate();
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public void addItem(Object item) {
        items.add(item);
    }

    public void removeItem(Object item) {
        items.remove(item);
        invalidate();
    }

    /**
     * Loads the last item's resources and fits it into rect (in view coordinates); a null rect
     * gives the item its default place.
     */
    public void placeItem(Context context, RectF rect) {
        CanvasItem last = (CanvasItem) items.get(items.size() - 1);
        if (rect == null) {
            last.loadResources(context.getResources());
        } else {
            last.loadResources(context.getResources(), rect, false);
        }
    }

    /**
     * Loads the last item's resources with its top-left corner at location {x, y}.
     */
    public void placeItemAt(Context context, boolean firstLoad, int[] location) {
        CanvasItem last = (CanvasItem) items.get(items.size() - 1);
        last.loadResources(context.getResources(), new RectF(location[0], location[1],
                location[0] + last.getWidth(), location[1] + last.getHeight()), false);
    }

    /**
     * The photo with the items over it, at the photo's own resolution, for saving.
     */
    public Bitmap getTextureBitmap() {
        Bitmap out = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        if (!imageRect.isEmpty()) {
            // Items are placed in view coordinates, so the view's photo rect is mapped onto the
            // full photo.
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(imageRect), new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                    Matrix.ScaleToFit.FILL);
            canvas.concat(matrix);
            drawItems(canvas);
        }
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPhoto();
    }

    private void layoutPhoto() {
        if (photo == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF fitted = new RectF();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, photo.getWidth(), photo.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.mapRect(fitted, new RectF(0, 0, photo.getWidth(), photo.getHeight()));
        fitted.round(imageRect);
        displayRect.set(imageRect.left, imageRect.top, getWidth() - imageRect.right,
                getHeight() - imageRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScene(canvas);
        if (loupeAt != null) {
            // The loupe, a third of the shorter side across, in the bottom-left corner, clear of
            // the hint bar and the buttons: the scene around the finger at twice its size.
            float r = Math.min(getWidth(), getHeight()) / 6f, cx = r + 8, cy = getHeight() - r - 8;
            Path circle = new Path();
            circle.addCircle(cx, cy, r, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            canvas.drawColor(Color.BLACK);
            canvas.translate(cx, cy);
            canvas.scale(2, 2);
            canvas.translate(-loupeAt.x, -loupeAt.y);
            drawScene(canvas);
            canvas.restore();
            for (float radius : new float[]{r, 8}) { // its rim, and a ring round the finger's point
                canvas.drawCircle(cx, cy, radius, outlineShadowPaint);
                canvas.drawCircle(cx, cy, radius, loupePaint);
            }
        }
    }

    private void drawScene(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        if (photo != null && !photo.isRecycled()) {
            if (imageRect.isEmpty()) {
                layoutPhoto();
            }
            canvas.drawBitmap(photo, null, imageRect, photoPaint);
        }
        if (cutMode) {
            if (cutPath != null) {
                canvas.drawPath(cutPath, outlineShadowPaint);
                canvas.drawPath(cutPath, outlinePaint);
            }
        } else {
            drawItems(canvas);
            dragState.drawMarkers(canvas, helperPaint);
        }
    }

    private void drawItems(Canvas canvas) {
        for (Object item : items) {
            try {
                ((CanvasItem) item).draw(canvas);
            } catch (Exception ex) {
                Log.v("KM", "Error drawing", ex);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        loupeAt = magnifier && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL
                ? new PointF(event.getX(), event.getY()) : null;
        invalidate();
        if (!cutMode) {
            return touchController.handleTouch(event);
        }
        if (photo == null) {
            return false;
        }
        // The outline stays on the photo, so the cut never reaches past its edges.
        float x = Math.max(imageRect.left, Math.min(imageRect.right, event.getX()));
        float y = Math.max(imageRect.top, Math.min(imageRect.bottom, event.getY()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cutPath = new Path();
                cutPoints = new ArrayList<Point>();
                cutPath.moveTo(x, y);
                cutPoints.add(new Point((int) x, (int) y));
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (cutPath != null) {
                    cutPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    cutPoints.add(new Point((int) x, (int) y));
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (cutPath != null) {
                    cutPath.lineTo(x, y);
                    cutPoints.add(new Point((int) x, (int) y));
                    cutPath.close();
                    RectF area = new RectF();
                    cutPath.computeBounds(area, true);
                    if (callback != null) {
                        callback.onCutCompleted(area, new Path(cutPath), cutPoints);
                    }
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public Object findTouchTarget(CollageItemTouch.TouchPoint touch) {
        return CollageItemTouch.topmostItemAt(items, touch);
    }

    @Override
    public void onDrag(Object item, CollageItemTouch.TouchPoint touch) {
        dragState.copyFrom(touch);
        CollageItemTouch.bringToTop(items, item);
        invalidate();
    }

    @Override
    public void fillEditParams(Object item, ImageOverlay.EditCallback callback) {
        CollageItemTouch.fillItemParams(item, callback);
    }

    @Override
    public boolean applyEdit(Object item, ImageOverlay.EditCallback callback, CollageItemTouch.TouchPoint touch) {
        dragState.copyFrom(touch);
        boolean result = ((CanvasItem) item).edit(callback);
        if (result)
            invalidate();
        return result;
    }

    @Override
    public void onItemTouched(Object item, CollageItemTouch.TouchPoint touch) {
        if (callback != null) {
            callback.onItemTouched(item, touch);
        }
    }
}
