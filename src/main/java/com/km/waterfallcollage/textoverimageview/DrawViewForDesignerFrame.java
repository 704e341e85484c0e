/*
 * A custom view that composites a designer frame. It draws a background bitmap fitted to the view,
 * uses mask bitmaps to cut holes at two frame rectangles taken from DesignerFrameData, and draws
 * the ImageOverlay items behind the background so they show through those holes. It then draws
 * overlay bitmaps, tappable control points, freehand strokes and touch helpers on top. Touches go
 * either to freehand stroke building or to a control-point hit test, and otherwise to
 * CollageItemTouch, which calls back into findTouchTarget, onDrag, fillEditParams, applyEdit and
 * onItemTouched. setBitmap creates drawMatrix, which every mapPoint and mapRect call uses, so it
 * has to run before a frame draws masks or control points.
 */
package com.km.waterfallcollage.textoverimageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.designerframe.DesignerFrameData;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.Stroke;
import com.km.waterfallcollage.util.StickerItem;

import java.util.ArrayList;

public class DrawViewForDesignerFrame extends View implements CollageItemTouch.TouchCallback {
    /**
     * Items in drawing order, so the last entry is drawn topmost and is hit-tested first.
     */
    private ArrayList<Object> images = new ArrayList<>();
    private ArrayList<Object> lockedItems = new ArrayList<>();
    private CollageItemTouch touchController = new CollageItemTouch(this);
    private CollageItemTouch.TouchPoint dragState = new CollageItemTouch.TouchPoint();
    private Bitmap bitmap;
    private boolean showTouchPoints = true;
    /**
     * Bit 1 sets the boolean passed just before rotation in fillEditParams. Bit 2 chooses between
     * the averaged-size flag and the separate width/height flag. With the value 1, the first and
     * third booleans are true and the second is false.
     */
    private int flags = 1;
    private Paint helperPaint = new Paint();
    public RectF bounds = new RectF();
    private OnTapListener tapListener;
    private Matrix drawMatrix;
    private RectF baseRect;
    private Bitmap texture;
    private Bitmap leftOverlay;
    private Bitmap rightOverlay;
    private Bitmap leftMask;
    private Bitmap rightMask;
    private boolean hideOverlays, frozen;
    private int layout;
    private Point anchorPoint;
    /**
     * Control points in two groups: those built from frame bounds A come first, followed by those
     * from bounds B.
     */
    public ArrayList<ControlPoint> textItems = new ArrayList<>();
    /**
     * Set once the control points have been built. They are never rebuilt for this view, even if
     * the layout changes later.
     */
    private boolean pointsGenerated = false;
    private RectF tempRect;
    private RectF rightMappedRect;
    private RectF leftMappedRect;

    private OnButtonClickListener buttonClickListener;
    private Paint overlayPaint = new Paint();
    private Paint imagePaint = new Paint();
    public Rect clipRect = null;

    /*freeHand draw*/
    public boolean previewMode = false;
    private boolean freeHandDraw;
    public Path currentPath;
    public Paint drawPaint;
    private Paint eraserPaint;
    private int drawColor = Color.WHITE;
    private int brushSize = 10;
    private float lastX, lastY;
    public ArrayList<Stroke> strokes;
    private ArrayList<Stroke> strokeHistory;
    Context context;

    /**
     * The two shorter constructors delegate here, so every instance gets these paints and an empty
     * stroke list.
     */
    public DrawViewForDesignerFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        drawPaint = new Paint();
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(drawColor);

        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        currentPath = new Path();
        strokes = new ArrayList<>();
        strokeHistory = new ArrayList<>();
    }

    public DrawViewForDesignerFrame(Context context) {
        this(context, null);
        this.context = context;
    }

    public DrawViewForDesignerFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }


    public void setTexture(Bitmap texture) {
    }

    public void addItem(Object item) {
        images.add(item);
    }

    /**
     * Works on the most recently added item, so an empty list throws here. With a null rect only
     * an ImageOverlay is loaded. With a rect, any item that is not an ImageOverlay is cast to
     * DecorItem, so it must be one of those two types.
     */
    public void applyResourcesToLast(Context c, RectF rectF) {
        Resources resources = c.getResources();
        int last = images.size() - 1;
        if (rectF == null) {
            if (images.get(last) instanceof ImageOverlay) {
                ((ImageOverlay) images.get(last)).loadResources(resources);
            }
        } else if (images.get(last) instanceof ImageOverlay) {
            ((ImageOverlay) images.get(last)).loadResources(resources, rectF, false);
        } else
            ((DecorItem) images.get(last)).applyResources(resources, rectF);
    }


    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // DST_OUT makes the mask bitmaps erase the background wherever they are opaque, so the
        // images drawn after them show through those holes.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // If clipRect was set earlier, whether from outside or by a previous frame, the whole
        // frame is clipped to it before anything is drawn.
        if (clipRect != null) {
            canvas.save();
            canvas.clipRect(clipRect);
        }
        // Background bitmap, scaled to fit the view
        if (bitmap != null) {
            // Fit scaling, as drawMatrix maps the frames and points: fill the width first, and if
            // that makes it too tall, fill the height instead. A 1000x500 bitmap in a 1080x1920
            // view gives 1080x540 at top 690; a 500x1000 one gives height 2160, over 1920, so it
            // becomes 960x1920 at left 60.
            float bitmapRatio = (float) bitmap.getHeight() / bitmap.getWidth();
            float width = getWidth();
            float height = bitmapRatio * width;

            if (height > getHeight()) {
                bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();
                height = getHeight();
                width = height * bitmapRatio;
            }

            // clipRect is replaced with the fit rect, so every later frame also starts by
            // clipping to it.
            clipRect = new Rect((int) ((getWidth() - width) / 2), (int) ((getHeight() - height) / 2),
                    (int) ((getWidth() + width) / 2), (int) ((getHeight() + height) / 2));
            canvas.clipRect(clipRect);
            canvas.drawBitmap(bitmap, null, clipRect, null);

            // The points come from the frame bounds mapped through drawMatrix. scale is the ratio
            // of displayed to source width, for example 1080 / 1000 = 1.08. index is 1-based
            // within its group and count is that group's size.
            if (!previewMode && pointsGenerated == false) {
                float[][] bounds = DesignerFrameData.getFrameBoundsA(layout);
                for (int i = 0; i < bounds.length; i++) {
                    PointF pointF = mapPoint(bounds[i][0], bounds[i][1]);
                    float scale = clipRect.width() / (float) bitmap.getWidth();

                    ControlPoint controlPoint = new ControlPoint(texture, pointF.x, pointF.y, scale);
                    controlPoint.index = (i + 1);
                    controlPoint.count = bounds.length;
                    textItems.add(controlPoint);
                }
                float[][] bounds1 = DesignerFrameData.getFrameBoundsB(layout);
                for (int i = 0; i < bounds1.length; i++) {
                    PointF pointF = mapPoint(bounds1[i][0], bounds1[i][1]);
                    float scale = clipRect.width() / (float) bitmap.getWidth();

                    ControlPoint controlPoint = new ControlPoint(texture, pointF.x, pointF.y, scale);
                    controlPoint.index = (i + 1);
                    controlPoint.count = bounds1.length;
                    textItems.add(controlPoint);
                }
                pointsGenerated = true;

                // Moves the first points onto the current positions of the locked overlays.
                syncTextItems();

            }

        }


        if (leftMask != null) {
            // Only the first bounds entry is used. It holds a centre and a size, so x=300, y=400,
            // w=200, h=100 gives the rect 200,350 to 400,450 before mapping.
            float rect[][] = DesignerFrameData.getFrameBoundsA(layout);
            float x = rect[0][0];
            float y = rect[0][1];
            float w = rect[0][2];
            float h = rect[0][3];
            tempRect = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            leftMappedRect = mapRect(tempRect);
            canvas.drawBitmap(leftMask, null, leftMappedRect, overlayPaint);
        }

        if (rightMask != null) {
            float rect[][] = DesignerFrameData.getFrameBoundsB(layout);
            float x = rect[0][0];
            float y = rect[0][1];
            float w = rect[0][2];
            float h = rect[0][3];
            tempRect = new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
            rightMappedRect = mapRect(tempRect);
            canvas.drawBitmap(rightMask, null, rightMappedRect, overlayPaint);
        }

        // For image list. The layer is composited with DST_OVER, so the images go behind the
        // background and show only through the holes the frames cut.
        int layer = canvas.saveLayer(null, imagePaint, Canvas.ALL_SAVE_FLAG);
        int n = images.size();
        for (int i = 0; i < n; i++) {
            // Each item is drawn on its own, so one that throws is logged and skipped without
            // stopping the others.
            try {
                if (images.get(i) instanceof ImageOverlay) {
                    ((ImageOverlay) images.get(i)).draw(canvas);
                }
            } catch(Exception ex) {
                Log.v("KM", "Error drawing");
            }

        }
        canvas.restoreToCount(layer);

        // Overlay bitmaps drawn above the images
        if (leftOverlay != null) {
            // The overlay reuses the rect computed for the mask above, so leftMask must be set
            // whenever leftOverlay is.
            canvas.drawBitmap(leftOverlay, null, leftMappedRect, null);
        }

        if (rightOverlay != null) {
            canvas.drawBitmap(rightOverlay, null, rightMappedRect, null);
        }

        // Control points
        if (!previewMode && !hideOverlays) {
            for (int i = 0; i < textItems.size(); i++) {
                if (textItems.get(i).hidden == false) textItems.get(i).draw(canvas);
            }
        }

        // For freehand draw
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.getPath(), stroke.getPaint());
        }
        // Draw the current path
        canvas.drawPath(currentPath, drawPaint);

        if (showTouchPoints) drawTouchHelpers(canvas);
    }

    /**
     * Converts frame coordinates, expressed in the units setBitmap chose, into view pixels.
     */
    public PointF mapPoint(float x, float y) {
        float pts[] = {x, y};
        drawMatrix.mapPoints(pts);
        return new PointF(pts[0], pts[1]);
    }

    public RectF mapRect(RectF rect) {
        RectF output = new RectF();
        drawMatrix.mapRect(output, rect);

        return output;
    }

    private void drawTouchHelpers(Canvas canvas) {
        if (dragState.isActive()) {
            helperPaint.setColor(Color.GREEN);
            helperPaint.setStrokeWidth(1);
            helperPaint.setStyle(Paint.Style.STROKE);
            helperPaint.setAntiAlias(true);

            float xs[] = dragState.getXs();
            float ys[] = dragState.getYs();
            float rs[] = dragState.getRadii();
            // At most two touches are shown. Each circle's radius is the touch radius times 40.
            int n = Math.min(dragState.getCount(), 2);

            for (int i = 0; i < n; i++)
                canvas.drawCircle(xs[i], ys[i], rs[i] * 20.0f * 2.0f, helperPaint);

            if (n == 2) {
                helperPaint.setStrokeWidth(2);
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], helperPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In freehand mode every event is consumed and the view redraws. Actions other than down,
        // move and up change nothing.
        if (freeHandDraw) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    continueStroke(event);
                    break;
                case MotionEvent.ACTION_UP:
                    finishStroke(event);
                    break;
            }
            invalidate();
            return true;
        } else {
            // A down event on a visible control point reports that point's group index and its
            // position in textItems, then returns without passing the event to touchController, so
            // no drag starts. A listener must be set before this happens.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();

                for (int i = 0; i < textItems.size(); i++) {
                    ControlPoint point = textItems.get(i);
                    if (point != null && point.hitTest(x, y) && !point.hidden) {
                        buttonClickListener.onButtonClick(layout, point.index, i);
                        return true;
                    }
                }
            }
            return touchController.handleTouch(event);
        }
    }

    /**
     * Ends the stroke at the last move position. Stroke keeps this Path, and a new one is made
     * because startStroke resets currentPath, which would otherwise wipe the stored stroke.
     */
    private void finishStroke(MotionEvent event) {
        currentPath.lineTo(lastX, lastY);
        strokes.add(new Stroke(currentPath, brushSize, drawColor,new Paint(drawPaint)));
        currentPath = new Path();
    }

    private void continueStroke(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The previous point becomes the control point and the midpoint becomes the end, which
        // smooths the line. From 0,0 with a new touch at 10,20, the curve ends at 5,10.
        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }
    private void startStroke(MotionEvent event) {
        currentPath.reset();
        currentPath.moveTo(event.getX(), event.getY());
        lastX = event.getX();
        lastY = event.getY();
    }
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }
    @Override
    public Object findTouchTarget(CollageItemTouch.TouchPoint touch) {
        float x = touch.getX();
        float y = touch.getY();

        Object item = null;
        int topIndex = images.size() - 1;

        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof DecorItem)
                if (((DecorItem) item).hitTest(x, y))
                    return item;

        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof StickerItem)
                if (((StickerItem) item).hitTest(x, y))
                    return item;

        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof ImageOverlay)
                if (((ImageOverlay) item).hitTest(x, y))
                    return item;

        if (!frozen)
            for (int i = lockedItems.size() - 1; i >= 0; i--)
                if ((item = lockedItems.get(i)) instanceof ImageOverlay)
                    if (((ImageOverlay) item).hitTest(x, y))
                        return item;

        return null;
    }
    @Override
    public void onDrag(Object item, CollageItemTouch.TouchPoint touch) {
        dragState.copyFrom(touch);

        // Moving the dragged item to the end of the list draws it on top and makes it win later
        // hit tests. Locked items keep their place.
        if (item != null && !lockedItems.contains(item)) {
            images.remove(item);
            images.add(item);
        }

        invalidate();
    }
    @Override
    public void fillEditParams(Object item, ImageOverlay.EditCallback callback) {
        if (item instanceof DecorItem) {
            DecorItem decor = (DecorItem) item;
            callback.apply(decor.getX(), decor.getY(),
                    (flags & 2) == 0, (decor.getWidth() + decor.getHeight()) / 2, (flags & 2) != 0,
                    decor.getWidth(), decor.getHeight(),
                    (flags & 1) != 0, decor.getRotation());
        } else if (item instanceof StickerItem) {
            StickerItem sticker = (StickerItem) item;
            callback.apply(sticker.getX(), sticker.getY(),
                    (flags & 2) == 0, (sticker.getWidth() + sticker.getHeight()) / 2, (flags & 2) != 0,
                    sticker.getWidth(), sticker.getHeight(),
                    (flags & 1) != 0, sticker.getRotation());
        } else {
            ImageOverlay overlay = (ImageOverlay) item;
            callback.apply(overlay.getX(), overlay.getY(),
                    (flags & 2) == 0, (overlay.getWidth() + overlay.getHeight()) / 2, (flags & 2) != 0,
                    overlay.getWidth(), overlay.getHeight(),
                    (flags & 1) != 0, overlay.getRotation());
        }
    }
    @Override
    public boolean applyEdit(Object item, ImageOverlay.EditCallback callback, CollageItemTouch.TouchPoint touch) {

        boolean result = false;
        dragState.copyFrom(touch);

        // Only ImageOverlay edits move the control points, since syncTextItems follows the
        // overlays' positions.
        if (item instanceof ImageOverlay) {
            result = ((ImageOverlay) item).edit(callback);
            syncTextItems();
        } else if (item instanceof StickerItem) {
            result = ((StickerItem) item).edit(callback);
        } else result = ((DecorItem) item).edit(callback);

        // The view redraws only when the edit reports a change.
        if (result)
            invalidate();

        return result;
    }
    public void setFreeHandDrawMode(boolean freeHandDraw) {
        this.freeHandDraw = freeHandDraw;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap, int mappingFlags) {
        this.bitmap = bitmap;

        // A zero factor is treated as 1. The factor scales the source rect, so frame coordinates
        // are read in units of factor × bitmap size.
        if (mappingFlags == 0) mappingFlags = 1;

        RectF input = new RectF(), output = new RectF();
        output.set(0, 0, getWidth(), getHeight());
        // With a 1000x500 bitmap and factor 2, the input is 2000x1000. In a 1080x1920 view, CENTER
        // scales it by 0.54 to 1080x540 at top 690, which matches the background fit in onDraw.
        // The view's current size is read at this moment.
        input.set(0, 0, (float) mappingFlags * bitmap.getWidth(), (float) mappingFlags * bitmap.getHeight());

        drawMatrix = new Matrix();
        drawMatrix.setRectToRect(input, output, Matrix.ScaleToFit.CENTER);

        baseRect = new RectF(input);
        drawMatrix.mapRect(baseRect);

        invalidate();
    }

    /**
     * Selects which DesignerFrameData bounds the masks and control points use from the next frame
     * on.
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * The texture is handed to control points when they are first built in onDraw, so it must be
     * set before that frame.
     */
    public void configureLayout(int layout, Bitmap texture, Point anchor) {
        this.layout = layout;
        this.texture = texture;
        this.anchorPoint = anchor;
    }

    public ArrayList<Object> getImages() {
        return images;
    }

    @Override
    public void onItemTouched(Object item, CollageItemTouch.TouchPoint touch) {
        if (!lockedItems.contains(item))
            tapListener.onTap(item, touch);
    }

    public void removeItem(Object item) {
        images.remove(item);
        invalidate();
    }

    /**
     * The index counts across both groups, with all bounds A points before those of bounds B.
     */
    public void hideTextItem(int index) {
        textItems.get(index).hidden = true;
    }

    public void showTextItem(int index) {
        textItems.get(index).hidden = false;
    }

    /**
     * Also stored so the next finished stroke records it.
     */
    public void setBrushSize(int brushSize) {
        this.brushSize = brushSize;
        drawPaint.setStrokeWidth(this.brushSize);
        invalidate();
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
        drawPaint.setColor(this.drawColor);
        invalidate();
    }

    /**
     * No redraw is requested, so the change appears on the next frame. The mask must also be
     * given, because the overlay is drawn into the rect computed for it.
     */
    public void setLeftImages(Bitmap left, Bitmap leftMask) {
        this.leftOverlay = left;
        this.leftMask = leftMask;
    }

    public void setRightImages(Bitmap right, Bitmap rightMask) {
        rightOverlay = right;
        this.rightMask = rightMask;
    }

    // sync control point positions with image
    private void syncTextItems() {
        // Each of the first locked overlays moves the control point at the same index so that its
        // bounds centre lands on the overlay's x,y. A centre at 100,100 with the overlay at 150,80
        // is offset by 50,-20. Extra locked items without a matching point are skipped.
        if (!frozen) {
            int n = lockedItems.size();
            for (int i = 0; i < n; i++) {
                if (textItems.size() > i) {
                    textItems.get(i).bounds.offset(((ImageOverlay) lockedItems.get(i)).getX() - textItems.get(i).bounds.centerX(), ((ImageOverlay) lockedItems.get(i)).getY() - textItems.get(i).bounds.centerY());
                }
            }
        }
    }

    /**
     * type receives the control point's 1-based group index, and index its position in textItems.
     */
    public interface OnButtonClickListener {
        void onButtonClick(int layout, int type, int index);
    }
    public interface OnTapListener {
        void onTap(Object object, CollageItemTouch.TouchPoint touch);
    }
}
