/*
 * Records finger strokes as points scaled to the view's size and draws them back. onTouchEvent
 * appends a PointPaint for each down, move and up event, and onDraw joins each point to the one
 * before it unless the point starts a stroke. paintImage replays the list by having a Handler
 * raise countDraw every frame, so onDraw draws a growing prefix; touch down, clearPaint and a new
 * replay all cancel a running replay through stopAnimation. arrPointPaint may be swapped or set to
 * null from outside.
 */
package com.selvevik.forphone8.foros11.custom.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drawing surface. Touches are recorded as PointPaint in arrPointPaint in the current colour and
 * drawn; paintImage replays a list of points over a background picture.
 */
public class HandWritingCanvas extends View {

    /**
     * About 60 frames a second, with a replay spread over about 60 frames: 300 points advance 5
     * per frame and take about a second.
     */
    private static final int FRAME_DELAY = 16;
    private static final int FRAMES = 60;

    public interface StartTouch {
        void startTouch();
    }

    public interface EndAnimationPaint {
        void endPaint();
    }

    /**
     * clearPaint replaces the list instead of emptying it, so a list handed out earlier keeps its
     * points.
     */
    public ArrayList<PointPaint> arrPointPaint = new ArrayList<>();
    /**
     * Background picture resource, 0 for none.
     */
    public int idImage;
    public StartTouch startTouch;

    private int color = Color.RED;
    /**
     * When false, onTouchEvent returns false and the touch goes on to other views.
     */
    private boolean touchActive = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Number of points drawn while a replay runs, -1 draws them all.
     */
    private int countDraw = -1;
    private final Handler handler = new Handler();
    private Runnable animation;
    /**
     * The background the layout gives, shown when there is no picture.
     */
    private Drawable defaultBackground;

    public HandWritingCanvas(Context context) {
        super(context);
        init();
    }

    public HandWritingCanvas(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HandWritingCanvas(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Taken in init, before any setBackground(int) call, so setBackground(0) can put it back.
        defaultBackground = getBackground();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTouchActive(boolean touchActive) {
        this.touchActive = touchActive;
    }

    public void setBackground(int idImage) {
        this.idImage = idImage;
        if (idImage == 0) {
            setBackground(defaultBackground);
        } else {
            setBackgroundResource(idImage);
        }
    }

    /**
     * The list is kept, not copied, so later touches add to the caller's list.
     */
    public void setArrPointPaint(ArrayList<PointPaint> arrPointPaint) {
        this.arrPointPaint = arrPointPaint;
        invalidate();
    }

    public void clearPaint() {
        stopAnimation();
        arrPointPaint = new ArrayList<>();
        invalidate();
    }

    /**
     * Leaves the list that was handed on untouched and starts an empty one.
     */
    public void removeImage() {
        clearPaint();
        setBackground(0);
    }

    /**
     * Replays arrPointPaint in drawing order over the picture imageId, then calls endPaint.
     */
    public void paintImage(int imageId, final EndAnimationPaint endAnimationPaint) {
        stopAnimation();
        setBackground(imageId);
        // A null list counts as empty, and step is at least 1 so the replay always advances: 100
        // points give 100 / 60 = 1, 130 give 2.
        final int size = arrPointPaint == null ? 0 : arrPointPaint.size();
        final int step = Math.max(1, size / FRAMES);
        // 0 draws no points until the first tick, so the replay starts from the bare picture.
        countDraw = 0;
        animation = new Runnable() {
            @Override
            public void run() {
                countDraw += step;
                // At the end countDraw goes back to -1 so every point shows, and endPaint runs
                // after that last redraw; an empty list ends on the first tick.
                if (countDraw >= size) {
                    countDraw = -1;
                    animation = null;
                    invalidate();
                    if (endAnimationPaint != null) {
                        endAnimationPaint.endPaint();
                    }
                } else {
                    invalidate();
                    handler.postDelayed(this, FRAME_DELAY);
                }
            }
        };
        handler.postDelayed(animation, FRAME_DELAY);
    }

    private void stopAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
        }
        countDraw = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero size would make the coordinate division below produce infinity or NaN.
        if (!touchActive || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        boolean isStart = event.getAction() == MotionEvent.ACTION_DOWN;
        if (isStart) {
            stopAnimation();
            if (arrPointPaint == null) {
                arrPointPaint = new ArrayList<>();
            }
            if (startTouch != null) {
                startTouch.startTouch();
            }
        } else if (arrPointPaint == null || (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP)) {
            return true;
        }
        // Stored as fractions: a touch at x = 540 on a 1080 px wide view stores 0.5. The colour is
        // copied into each point, so a later setColor leaves old strokes alone.
        arrPointPaint.add(new PointPaint(event.getX() / getWidth(), event.getY() / getHeight(), color, isStart));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arrPointPaint == null) {
            return;
        }
        int count = countDraw < 0 ? arrPointPaint.size() : Math.min(countDraw, arrPointPaint.size());
        int w = getWidth();
        int h = getHeight();
        for (int i = 0; i < count; i++) {
            PointPaint point = arrPointPaint.get(i);
            paint.setColor(point.color);
            // i == 0 keeps get(i - 1) in range when a list does not begin with a start point.
            if (point.isStart || i == 0) {
                canvas.drawPoint(point.x * w, point.y * h, paint);
            } else {
                PointPaint last = arrPointPaint.get(i - 1);
                canvas.drawLine(last.x * w, last.y * h, point.x * w, point.y * h, paint);
            }
        }
    }
}
