package com.km.waterfallcollage.util;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One finished freehand line: its path and the paint it is drawn with.
 */
public class Stroke {
    private Path path;
    private Paint paint;

    public Stroke(Path path, int brushSize, int color, Paint paint) {
        this.path = path;
        this.paint = paint;
        this.paint.setStrokeWidth(brushSize);
        this.paint.setColor(color);
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
