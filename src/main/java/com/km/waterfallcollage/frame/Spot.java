/*
 * Mutable center and two radii of one circle. In FrameCompositor, radiusX is the solid inner disc
 * and radiusY is the width of the feathered band around it; composeFrame rescales these values in
 * place.
 */
package com.km.waterfallcollage.frame;

public class Spot {
    private float x, y;

    public float getRadiusX() {
        return radiusX;
    }

    public void setRadiusX(float radiusX) {
        this.radiusX = radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(float radiusY) {
        this.radiusY = radiusY;
    }

    private float   radiusX,radiusY;

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }


}
