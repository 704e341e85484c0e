package com.km.waterfallcollage.fbcover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.textoverimageview.ImageOverlay;
import com.km.waterfallcollage.util.CanvasItem;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * The cover canvas of FacebookCoverActivity: the background texture, then the photos, stickers and
 * text, then the freehand strokes. The activity sizes the view to 851:315 inside its RelativeLayout.
 */
public class ViewFacebookCover extends View implements CollageItemTouch.TouchCallback {
    private ArrayList<Object> images = new ArrayList<>();
    private CollageItemTouch touchController = new CollageItemTouch(this);
    private CollageItemTouch.TouchPoint dragState = new CollageItemTouch.TouchPoint();
    private Paint helperPaint = new Paint();
    private Bitmap texture;
    private OnTapListener tapListener;

    /** While set, draw() leaves out the touch markers. */
    public boolean captureMode;

    /*freeHand draw*/
    private boolean freeHandDraw;
    private Path currentPath = new Path();
    private Paint drawPaint = new Paint();
    private int drawColor = Color.WHITE;
    private int brushSize = 10;
    private float lastX, lastY;
    private ArrayList<Stroke> strokes = new ArrayList<>();

    /** Photos placed without a rect so far; each one goes into the next slot of a row of five. */
    private int autoPlaced;

    public ViewFacebookCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(drawColor);
    }

    public void setTexture(Bitmap texture) {
        this.texture = texture;
        invalidate();
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    public void setFreeHandDrawMode(boolean freeHandDraw) {
        this.freeHandDraw = freeHandDraw;
    }

    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
        drawPaint.setStrokeWidth(brushSize);
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
        drawPaint.setColor(drawColor);
    }

    /** Runs on worker threads too, so it only changes the list. */
    public void addImage(Object item) {
        images.add(item);
    }

    /** Loads the last added item with its top-left corner at location {left, top}, at its natural size. */
    public void positionAtLocation(Context context, boolean firstLoad /*true at every caller*/, int[] location) {
        CanvasItem item = (CanvasItem) images.get(images.size() - 1);
        item.loadResources(context.getResources(), new RectF(location[0], location[1],
                location[0] + item.getWidth(), location[1] + item.getHeight()), false);
    }

    /**
     * Loads the last added item and fits it into rect. A null rect puts it into the next of five
     * slots across the cover, each 4/5 of the cover high.
     */
    public void positionInRect(Context context, RectF rect) {
        if (rect == null) {
            float slotWidth = getWidth() / 5f;
            float left = (autoPlaced++ % 5) * slotWidth;
            rect = new RectF(left, getHeight() * 0.1f, left + slotWidth, getHeight() * 0.9f);
        }
        ((CanvasItem) images.get(images.size() - 1)).loadResources(context.getResources(), rect, false);
    }

    /** The live list: callers count, read and remove through it. */
    public List<Object> getImages() {
        return images;
    }

    /** Something to save: a placed item or a stroke. */
    public boolean canSave() {
        return !images.isEmpty() || !strokes.isEmpty();
    }

    public void removeImage(Object item) {
        images.remove(item);
        invalidate();
    }

    public void clearImages() {
        images.clear();
        strokes.clear();
        autoPlaced = 0;
        invalidate();
    }

    public void recycleImage(ImageOverlay image) {
        image.recycle();
    }

    public void releaseResources() {
        for (Object item : images) {
            if (item instanceof ImageOverlay) ((ImageOverlay) item).recycle();
        }
        images.clear();
        strokes.clear();
        texture = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (texture != null && !texture.isRecycled()) {
            // Centre crop: the texture fills the cover and the overflow on one axis is cut off
            // equally on both sides.
            float scale = Math.max(getWidth() / (float) texture.getWidth(), getHeight() / (float) texture.getHeight());
            float srcWidth = getWidth() / scale;
            float srcHeight = getHeight() / scale;
            int left = (int) ((texture.getWidth() - srcWidth) / 2);
            int top = (int) ((texture.getHeight() - srcHeight) / 2);
            Rect src = new Rect(left, top, (int) (left + srcWidth), (int) (top + srcHeight));
            canvas.drawBitmap(texture, src, new Rect(0, 0, getWidth(), getHeight()), null);
        }

        // Photos, stickers and text in list order.
        for (int i = 0; i < images.size(); i++) {
            // A failure in one item is logged and skipped so the rest still draw.
            try {
                ((CanvasItem) images.get(i)).draw(canvas);
            } catch (Exception ex) {
                Log.v("KM", "Error drawing");
            }
        }

        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.getPath(), stroke.getPaint());
        }
        canvas.drawPath(currentPath, drawPaint);

        if (!captureMode) dragState.drawMarkers(canvas, helperPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (freeHandDraw) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    currentPath.reset();
                    currentPath.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The midpoint ends each segment, which smooths the line.
                    currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    currentPath.lineTo(lastX, lastY);
                    // The Paint copy keeps later colour or size changes off finished strokes.
                    strokes.add(new Stroke(currentPath, brushSize, drawColor, new Paint(drawPaint)));
                    currentPath = new Path();
                    break;
            }
            invalidate();
            return true;
        }
        return touchController.handleTouch(event);
    }

    @Override
    public Object findTouchTarget(CollageItemTouch.TouchPoint touch) {
        return CollageItemTouch.topmostItemAt(images, touch);
    }

    @Override
    public void onDrag(Object item, CollageItemTouch.TouchPoint touch) {
        dragState.copyFrom(touch);
        CollageItemTouch.bringToTop(images, item);
        invalidate();
    }

    @Override
    public void fillEditParams(Object item, ImageOverlay.EditCallback callback) {
        // Uniform scale (the mean of width and height) and rotation, as in DrawViewForDesignerFrame.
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
        if (tapListener != null)
            tapListener.onObjectSelected(item, touch);
    }

    public interface OnTapListener {
        void onObjectSelected(Object object, CollageItemTouch.TouchPoint touch);
    }
}
