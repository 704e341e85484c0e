/*
 * Keeps sourceBitmap, the picture set from outside, and workBitmap, a mutable ARGB copy in which
 * each erase stroke is drawn with a CLEAR paint. Strokes are kept as paths in picture pixels
 * together with their widths. Undo rebuilds workBitmap from the source and replays the strokes
 * that are left, while redo draws one stroke on top. Touches reach the picture through the inverse
 * of drawMatrix, which is fitMatrix (the picture centred and fitted in the view) followed by
 * zoomMatrix (the user's pan and pinch). prepareEffectBitmap and clearBitmaps share the picture
 * through static fields of EffectBitmaps and ResultBitmapHolder.
 */
package com.km.waterfallcollage.cutpaste.util.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.cutpaste.holder.ResultBitmapHolder;

import java.util.ArrayList;

/**
 * Shows a cut-out fitted in the view. Touches erase it to transparent with the brush, or pan and
 * pinch it in zoom mode; effect mode shows the effect bitmap without erasing. Undo and redo step
 * through the erase strokes made since the picture was last set.
 */
public class EraseView extends View {

    /**
     * Path and width are both in picture pixels, so a stroke replays the same way after later zoom
     * or brush changes.
     */
    private static class EraseStroke {
        final Path path;
        final float width;

        EraseStroke(Path path, float width) {
            this.path = path;
            this.width = width;
        }
    }

    private OnLoadListener loadListener;
    /**
     * Stays true once set, so a given view tells the listener at most once.
     */
    private boolean loadReported;

    /** The picture erasing starts from: the picked bitmap or the last effect. Not owned. */
    private Bitmap sourceBitmap;
    /** sourceBitmap with the strokes cleared out of it. */
    private Bitmap workBitmap;
    private Canvas workCanvas;

    /**
     * Applied strokes in the order they were drawn; undone is a stack that redo pops, and a new
     * stroke or a new picture empties it.
     */
    private ArrayList<EraseStroke> strokes = new ArrayList<EraseStroke>();
    private ArrayList<EraseStroke> undone = new ArrayList<EraseStroke>();
    /**
     * Non-null only between an erase ACTION_DOWN and its ACTION_UP or ACTION_CANCEL.
     */
    private Path currentPath;
    private float currentWidth;
    private float lastX, lastY;

    /**
     * Measured in screen pixels; handleErase turns it into picture pixels when a stroke starts.
     */
    private int brushSize = 50;
    private boolean zoomMode;
    private boolean effectMode;

    private Matrix fitMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    /**
     * Always fitMatrix followed by zoomMatrix; updateDrawMatrix rebuilds it whenever either of
     * them changes.
     */
    private Matrix drawMatrix = new Matrix();
    private float lastTouchX, lastTouchY, lastSpan;

    private Paint erasePaint = new Paint();
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public EraseView(Context context) {
        this(context, null);
    }

    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setAntiAlias(true);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        // CLEAR makes every pixel under the stroke fully transparent, whatever the paint's colour.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFitMatrix();
        // The listener hands over the picture once the view can fit it.
        if (!loadReported && w > 0 && h > 0 && loadListener != null) {
            loadReported = true;
            loadListener.onImageLoaded();
        }
    }

    public void setPickedBitmap(Bitmap bitmap) {
        setSource(bitmap);
        // A newly picked picture starts unzoomed; setEffectBitmap keeps zoomMatrix, so the view
        // stays where the user left it.
        zoomMatrix.reset();
        updateFitMatrix();
    }

    /**
     * Shows an effect result. The result already holds the erasing, so the strokes are dropped.
     */
    public void setEffectBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        setSource(bitmap);
        updateFitMatrix();
    }

    private void setSource(Bitmap bitmap) {
        sourceBitmap = bitmap;
        // Strokes drawn on the old picture do not belong to the new one, so the undo and redo
        // history is dropped.
        strokes.clear();
        undone.clear();
        currentPath = null;
        rebuildWorkBitmap();
        invalidate();
    }

    /**
     * Effects start from the picture as it looks now. While it still shows an effect result with
     * nothing erased since, they keep starting from the same picture, so "original" restores it.
     */
    public void prepareEffectBitmap() {
        // The check compares references, so it holds only while the view still shows that same
        // effect bitmap object.
        if (workBitmap == null || (sourceBitmap == EffectBitmaps.effectBitmap && strokes.isEmpty())) {
            return;
        }
        // The three fields end up holding one shared new copy, not three separate copies.
        EffectBitmaps.baseBitmap = getErasedBitmap();
        EffectBitmaps.effectBitmap = EffectBitmaps.baseBitmap;
        ResultBitmapHolder.resultBitmap = EffectBitmaps.baseBitmap;
    }

    /**
     * A new ARGB copy of the picture with the erased parts transparent.
     */
    public Bitmap getErasedBitmap() {
        if (workBitmap == null) {
            return null;
        }
        // Returns a copy, so the caller keeps valid pixels even after rebuildWorkBitmap recycles
        // workBitmap.
        return workBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setBrushSize(int size) {
        brushSize = size;
    }

    public void setZoom(boolean zoom) {
        zoomMode = zoom;
    }

    public void setEffectMode(boolean effect) {
        effectMode = effect;
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            // Cleared pixels can't be painted back in place, so undo rebuilds the whole picture
            // and replays the strokes that remain; the cost grows with the number of strokes.
            undone.add(strokes.remove(strokes.size() - 1));
            rebuildWorkBitmap();
            invalidate();
        }
    }

    public void redo() {
        if (!undone.isEmpty()) {
            EraseStroke stroke = undone.remove(undone.size() - 1);
            strokes.add(stroke);
            // Erasing only adds transparency, so redo can draw the one stroke on the current
            // picture without a rebuild.
            drawStroke(stroke.path, stroke.width);
            invalidate();
        }
    }

    /**
     * Drops the effect bitmaps and the picture; the view draws nothing afterwards.
     */
    public void clearBitmaps() {
        EffectBitmaps.baseBitmap = null;
        EffectBitmaps.effectBitmap = null;
        ResultBitmapHolder.resultBitmap = null;
        releaseResources();
    }

    public void releaseResources() {
        // The source is only dropped, not recycled, while the working copy, which this view made,
        // is recycled.
        sourceBitmap = null;
        workCanvas = null;
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
        }
        strokes.clear();
        undone.clear();
        invalidate();
    }

    private void rebuildWorkBitmap() {
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
        }
        // With no usable source, workBitmap stays null, so onDraw draws nothing and onTouchEvent
        // declines touches.
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            workCanvas = null;
            return;
        }
        // A mutable ARGB copy lets CLEAR write alpha even when the source has no alpha channel.
        workBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        workCanvas = new Canvas(workBitmap);
        for (EraseStroke stroke : strokes) {
            drawStroke(stroke.path, stroke.width);
        }
    }

    private void drawStroke(Path path, float width) {
        if (workCanvas != null) {
            erasePaint.setStrokeWidth(width);
            workCanvas.drawPath(path, erasePaint);
        }
    }

    private void updateFitMatrix() {
        fitMatrix.reset();
        if (sourceBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales by the smaller of the two ratios and centres the result: a 1000x500
            // picture in a 500x500 view is scaled by 0.5 to 500x250 and moved down 125.
            fitMatrix.setRectToRect(new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        updateDrawMatrix();
    }

    private void updateDrawMatrix() {
        drawMatrix.set(fitMatrix);
        // postConcat applies the zoom after the fit, so pan and pinch act in screen coordinates.
        drawMatrix.postConcat(zoomMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (workBitmap != null && !workBitmap.isRecycled()) {
            canvas.drawBitmap(workBitmap, drawMatrix, bitmapPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (workBitmap == null) {
            // Returning false leaves the gesture to other views while there is no picture.
            return false;
        }
        // Zoom mode wins over effect mode; in effect mode without zoom, touches are consumed and
        // do nothing.
        if (zoomMode) {
            handleZoom(event);
        } else if (!effectMode) {
            handleErase(event);
        }
        return true;
    }

    private void handleZoom(MotionEvent event) {
        float x = event.getX(), y = event.getY(), span = 0;
        if (event.getPointerCount() > 1) {
            // With two fingers the reference point is their midpoint and span is their distance:
            // fingers at (100,200) and (300,200) give centre (200,200) and span 200, and spreading
            // them to a span of 300 scales by 1.5 about that centre.
            x = (event.getX(0) + event.getX(1)) / 2;
            y = (event.getY(0) + event.getY(1)) / 2;
            span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2) {
            // The finger that stays becomes the reference point.
            int stays = 1 - event.getActionIndex();
            x = event.getX(stays);
            y = event.getY(stays);
            // A span of 0 stops the next move from scaling against the two-finger distance.
            span = 0;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                zoomMatrix.postTranslate(x - lastTouchX, y - lastTouchY);
                // Scaling needs two fingers in both this event and the last one.
                if (span > 0 && lastSpan > 0) {
                    zoomMatrix.postScale(span / lastSpan, span / lastSpan, x, y);
                }
                updateDrawMatrix();
                break;
            default:
                break;
        }
        // Down, up and pointer changes only move the reference point, so nothing jumps.
        lastTouchX = x;
        lastTouchY = y;
        lastSpan = span;
    }

    private void handleErase(MotionEvent event) {
        Matrix inverse = new Matrix();
        // Screen points are mapped back through the inverse so that strokes land in picture
        // pixels.
        drawMatrix.invert(inverse);
        float[] pt = {event.getX(), event.getY()};
        inverse.mapPoints(pt);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(pt[0], pt[1]);
                // The brush is sized on screen, so it is converted to picture pixels.
                currentWidth = inverse.mapRadius(brushSize);
                lastX = pt[0];
                lastY = pt[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Each segment curves through the previous sample to the midpoint, which
                    // smooths the line; the path trails half a step behind until ACTION_UP adds
                    // the final lineTo.
                    currentPath.quadTo(lastX, lastY, (pt[0] + lastX) / 2, (pt[1] + lastY) / 2);
                    lastX = pt[0];
                    lastY = pt[1];
                    // The whole path so far is drawn again on each move; clearing pixels that are
                    // already clear changes nothing.
                    drawStroke(currentPath, currentWidth);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.lineTo(pt[0], pt[1]);
                    drawStroke(currentPath, currentWidth);
                    strokes.add(new EraseStroke(currentPath, currentWidth));
                    // A new stroke starts a new branch of history, so the strokes that could have
                    // been redone are dropped.
                    undone.clear();
                    currentPath = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                // The rebuild replays only the recorded strokes, which removes what the cancelled
                // stroke had erased.
                rebuildWorkBitmap();
                break;
            default:
                break;
        }
        invalidate();
    }
}
