package com.selvevik.forphone8.foros11.custom.handwriting;

/**
 * One recorded point of a handwriting stroke. x and y are fractions of the canvas width and
 * height, so a drawing replays at any size. isStart marks the first point of a stroke.
 */
public class PointPaint {

    public float x;
    public float y;
    public int color;
    public boolean isStart;

    public PointPaint(float x, float y, int color, boolean isStart) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.isStart = isStart;
    }
}
