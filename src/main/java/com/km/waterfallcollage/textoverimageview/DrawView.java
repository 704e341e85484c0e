package com.km.waterfallcollage.textoverimageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.km.waterfallcollage.frame.Frame;
import com.km.waterfallcollage.frame.Spot;
import com.km.waterfallcollage.util.CollageItemTouch;
import com.km.waterfallcollage.util.DecorItem;
import com.km.waterfallcollage.util.StickerItem;
import com.km.waterfallcollage.util.Stroke;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frame editor view of EditScreen and EditLandscapeScreen. The frame photo is fitted into the view
 * (frameRect) with one window cut per frame spot; placed photos show through the windows, and
 * stickers, text and freehand strokes lie on top. Each window has a "+" button.
 */
public class DrawView extends View implements CollageItemTouch.TouchCallback {
    // Items are added from background tasks while the UI thread draws, hence the copy-on-write lists.
    private List<Object> images = new CopyOnWriteArrayList<>();
    private CollageItemTouch touchController = new CollageItemTouch(this);
    private CollageItemTouch.TouchPoint dragState = new CollageItemTouch.TouchPoint();
    private Paint helperPaint = new Paint();
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private ItemListener itemListener;
    private PhotoListener photoListener;

    /* frame */
    private Bitmap background;
    private Bitmap framedBitmap;
    private boolean framedDirty;
    // Window boxes in background-bitmap pixels, one per frame spot, with their masks.
    private ArrayList<RectF> cells = new ArrayList<>();
    private ArrayList<Bitmap> masks = new ArrayList<>();
    private int frameWidth;
    private Bitmap buttonIcon;
    private List<ControlPoint> buttons = new CopyOnWriteArrayList<>();

    /**
     * The background as drawn, in view coordinates.
     */
    public RectF frameRect = new RectF();
    /**
     * The margins around frameRect: left, top, right and bottom.
     */
    public RectF imageRect = new RectF();
    /**
     * While set, draw() leaves out the "+" buttons and the touch markers.
     */
    public boolean isCapturing = false;

    /* freehand draw */
    private boolean freeHandDraw;
    private Path currentPath;
    private Paint drawPaint;
    private int drawColor = Color.WHITE;
    private int brushSize = 10;
    private float lastX, lastY;
    private ArrayList<Stroke> strokes;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawPaint = new Paint();
        drawPaint.setStrokeWidth(brushSize);
        drawPaint.setAntiAlias(true);
        drawPaint.setDither(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(drawColor);

        cutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        currentPath = new Path();
        strokes = new ArrayList<>();
    }

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnTapListener(ItemListener listener) {
        itemListener = listener;
    }

    public void setOnButtonClickListener(PhotoListener listener) {
        photoListener = listener;
    }

    /**
     * The frame photo. It starts a new set of windows, which addFrameMask then adds one by one.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        background = bitmap;
        cells.clear();
        masks.clear();
        framedDirty = true;
        layoutCells();
        invalidate();
    }

    public Bitmap getBitmap() {
        return background;
    }

    /**
     * Called once per frame spot, in spot order, with the mask FrameCompositor composed for the
     * frame: the n-th call cuts the window of spot n. The spots are in background-bitmap pixels.
     */
    public void addFrameMask(Bitmap mask, Frame frame) {
        Spot spot = frame.getPoints().get(cells.size());
        float half = spot.getRadiusX() + spot.getRadiusY();
        cells.add(new RectF(spot.getX() - half, spot.getY() - half, spot.getX() + half, spot.getY() + half));
        masks.add(mask);
        frameWidth = frame.getWidth();
        framedDirty = true;
        layoutCells();
    }

    /**
     * A "+" button at the centre of each window. There is one button style (0); the buttons are
     * scaled with the frame, so the screen size does not change them.
     */
    public void setAddPhotoButton(int style, Bitmap icon, Point screen) {
        buttonIcon = icon;
        layoutCells();
        invalidate();
    }

    /**
     * Fits the background into the view and puts each window's button on the window's centre. A
     * button keeps its hidden state.
     */
    private void layoutCells() {
        if (background == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min(getWidth() / (float) background.getWidth(), getHeight() / (float) background.getHeight());
        float w = background.getWidth() * scale;
        float h = background.getHeight() * scale;
        frameRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        imageRect.set(frameRect.left, frameRect.top, getWidth() - frameRect.right, getHeight() - frameRect.bottom);

        if (buttonIcon == null) {
            return;
        }
        // On-screen pixels per frame pixel, so a subsampled frame photo gets the same buttons.
        float iconScale = frameWidth > 0 ? frameRect.width() / frameWidth : scale;
        for (int i = 0; i < cells.size(); i++) {
            RectF cell = getCellRect(i);
            ControlPoint point = new ControlPoint(buttonIcon, cell.centerX(), cell.centerY(), iconScale);
            point.index = i + 1;
            point.count = cells.size();
            if (i < buttons.size()) {
                point.hidden = buttons.get(i).hidden;
                buttons.set(i, point);
            } else {
                buttons.add(point);
            }
        }
        while (buttons.size() > cells.size()) {
            buttons.remove(buttons.size() - 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutCells();
    }

    /**
     * The window of cell i0 (0-based) in view coordinates, as a new rect, or null if there is none.
     */
    public RectF getCellRect(int i0) {
        if (i0 < 0 || i0 >= cells.size() || background == null) {
            return null;
        }
        RectF cell = cells.get(i0);
        float scale = frameRect.width() / background.getWidth();
        return new RectF(frameRect.left + cell.left * scale, frameRect.top + cell.top * scale,
                frameRect.left + cell.right * scale, frameRect.top + cell.bottom * scale);
    }

    /**
     * Hides the "+" of cell i0 (0-based). Runs in background tasks, so it only changes fields.
     */
    public void clearCell(int i0) {
        if (i0 >= 0 && i0 < buttons.size()) {
            buttons.get(i0).hidden = true;
        }
    }

    /**
     * Shows the "+" of cell i0 (0-based) again.
     */
    public void restoreCell(int i0) {
        if (i0 >= 0 && i0 < buttons.size()) {
            buttons.get(i0).hidden = false;
        }
        invalidate();
    }

    /**
     * Lays the cells and their buttons out again. Runs in background tasks, so it only changes
     * fields.
     */
    public void updateCells() {
        layoutCells();
    }

    /**
     * Adds an ImageOverlay, StickerItem or DecorItem; placeImage or placeImageInRect then places it.
     */
    public void addImage(Object item) {
        images.add(item);
    }

    /**
     * Loads the last item's resources and fits it into rect. A null rect lets a photo take its
     * default place.
     */
    public void placeImageInRect(Context c, RectF rect) {
        Resources resources = c.getResources();
        Object last = images.get(images.size() - 1);
        if (last instanceof ImageOverlay) {
            if (rect == null) {
                ((ImageOverlay) last).loadResources(resources);
            } else {
                ((ImageOverlay) last).loadResources(resources, rect, false);
            }
        } else if (last instanceof DecorItem) {
            ((DecorItem) last).applyResources(resources, rect);
        }
    }

    /**
     * Loads the last item, a StickerItem, at its natural size with its top-left corner at location
     * {left, top}.
     */
    public void placeImage(Context c, boolean firstLoad, int[] location) {
        StickerItem last = (StickerItem) images.get(images.size() - 1);
        last.loadResources(c.getResources(), new RectF(location[0], location[1],
                location[0] + last.getWidth(), location[1] + last.getHeight()), false);
    }

    public void removeImage(Object item) {
        images.remove(item);
        invalidate();
    }

    public List<Object> getImages() {
        return images;
    }

    /**
     * Drops the items, strokes and the cut frame copy. The frame photo itself belongs to the caller.
     */
    public void release() {
        images.clear();
        strokes.clear();
        buttons.clear();
        cells.clear();
        masks.clear();
        if (framedBitmap != null) {
            framedBitmap.recycle();
            framedBitmap = null;
        }
    }

    /**
     * The frame photo with its windows cut out (transparent), rebuilt when the windows change.
     */
    private Bitmap getFramedBitmap() {
        if (framedDirty || framedBitmap == null) {
            if (framedBitmap != null) {
                framedBitmap.recycle();
            }
            framedBitmap = background.copy(Bitmap.Config.ARGB_8888, true);
            // A copy of an opaque photo is marked opaque; the windows need its alpha.
            framedBitmap.setHasAlpha(true);
            Canvas canvas = new Canvas(framedBitmap);
            for (int i = 0; i < cells.size(); i++) {
                canvas.drawBitmap(masks.get(i), null, cells.get(i), cutPaint);
            }
            framedDirty = false;
        }
        return framedBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (background != null) {
            if (frameRect.isEmpty()) {
                layoutCells();
            }
            // Photos first, kept inside the frame: the frame drawn over them hides them except in
            // its windows.
            canvas.save();
            canvas.clipRect(frameRect);
            for (Object item : images) {
                if (item instanceof ImageOverlay) {
                    ((ImageOverlay) item).draw(canvas);
                }
            }
            canvas.restore();
            canvas.drawBitmap(getFramedBitmap(), null, frameRect, bitmapPaint);
        }

        // Stickers and text above the frame, in the order added
        for (Object item : images) {
            if (item instanceof StickerItem) {
                ((StickerItem) item).draw(canvas);
            } else if (item instanceof DecorItem) {
                ((DecorItem) item).draw(canvas);
            }
        }

        if (!isCapturing) {
            for (ControlPoint point : buttons) {
                if (!point.hidden) point.draw(canvas);
            }
        }

        // For freehand draw
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.getPath(), stroke.getPaint());
        }
        canvas.drawPath(currentPath, drawPaint);

        if (!isCapturing) dragState.drawMarkers(canvas, helperPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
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
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A visible "+" under the finger opens its cell before any item is touched.
                for (int i = 0; i < buttons.size(); i++) {
                    ControlPoint point = buttons.get(i);
                    if (!point.hidden && point.hitTest(event.getX(), event.getY())) {
                        photoListener.onCellSelected(i, point.index);
                        return true;
                    }
                }
            }
            return touchController.handleTouch(event);
        }
    }

    private void startStroke(MotionEvent event) {
        currentPath.reset();
        currentPath.moveTo(event.getX(), event.getY());
        lastX = event.getX();
        lastY = event.getY();
    }

    private void continueStroke(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Quadratic segments through the midpoints smooth the line.
        currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    private void finishStroke(MotionEvent event) {
        currentPath.lineTo(lastX, lastY);
        // The Paint copy keeps later colour or size changes off finished strokes.
        strokes.add(new Stroke(currentPath, brushSize, drawColor, new Paint(drawPaint)));
        currentPath = new Path();
    }

    public void setFreeHandDrawMode(boolean freeHandDraw) {
        this.freeHandDraw = freeHandDraw;
    }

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

    @Override
    public Object findTouchTarget(CollageItemTouch.TouchPoint touch) {
        float x = touch.getX();
        float y = touch.getY();
        Object item;
        int topIndex = images.size() - 1;

        // Text before stickers before photos, as they are drawn; within a type the last added wins.
        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof DecorItem && ((DecorItem) item).hitTest(x, y))
                return item;

        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof StickerItem && ((StickerItem) item).hitTest(x, y))
                return item;

        for (int i = topIndex; i >= 0; i--)
            if ((item = images.get(i)) instanceof ImageOverlay && ((ImageOverlay) item).hitTest(x, y))
                return item;

        return null;
    }

    @Override
    public void onDrag(Object item, CollageItemTouch.TouchPoint touch) {
        dragState.copyFrom(touch);
        // At the end of the list the dragged item draws on top of its kind.
        CollageItemTouch.bringToTop(images, item);
        invalidate();
    }

    @Override
    public void fillEditParams(Object item, ImageOverlay.EditCallback callback) {
        // Uniform scale (the mean of width and height) and rotation, for photos, stickers and text.
        CollageItemTouch.fillItemParams(item, callback);
    }

    @Override
    public boolean applyEdit(Object item, ImageOverlay.EditCallback callback, CollageItemTouch.TouchPoint touch) {
        boolean result;
        dragState.copyFrom(touch);
        if (item instanceof ImageOverlay) {
            result = ((ImageOverlay) item).edit(callback);
        } else if (item instanceof StickerItem) {
            result = ((StickerItem) item).edit(callback);
        } else {
            result = ((DecorItem) item).edit(callback);
        }
        if (result)
            invalidate();
        return result;
    }

    @Override
    public void onItemTouched(Object item, CollageItemTouch.TouchPoint touch) {
        itemListener.onItemTapped(item, touch);
    }

    public interface ItemListener {
        void onItemTapped(Object item, CollageItemTouch.TouchPoint t);
    }

    public interface PhotoListener {
        /**
         * currentIndex is the button's position, cellIndex the 1-based cell.
         */
        void onCellSelected(int currentIndex, int cellIndex);
    }
}
