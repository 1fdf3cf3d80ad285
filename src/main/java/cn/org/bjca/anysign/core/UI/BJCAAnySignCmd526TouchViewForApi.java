/*
 * Records handwriting in two forms: strokes drawn onto a fixed-size offscreen bitmap, and a text
 * record of points. Touch events go through onTouchEvent to addPoint, which draws each segment
 * from the previous point, appends a line to the record and widens the written x-range; onDraw
 * only copies the bitmap to the screen. A pen lift posts the timeUp runnable, and a new touch-down
 * or clear removes it, so the listener fires only after a full pause. getInterceptBitmapForLr cuts
 * by the x-range, and clear resets the bitmap, the record and the range together.
 */
package cn.org.bjca.anysign.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A writing pad of a fixed size. Every point is kept as a line "x,y,width" of the points record;
 * a pen lift is kept as "x,y,-1" at the last point. When the pen stays up for TIME_UP_DELAY ms,
 * the time-up listener is told that a word is finished.
 */
public class BJCAAnySignCmd526TouchViewForApi extends View {

    public interface OnInputTimeUpListener {
        void onInputTimeUp();
    }

    static final int TIME_UP_DELAY = 1000;
    private static final int CUT_MARGIN = 10;

    private final int padWidth;
    private final int padHeight;
    private final boolean isNoBrushes;
    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private final StringBuilder points = new StringBuilder();
    private int penSize = 5;
    private float lastX;
    private float lastY;
    /**
     * minX starts above any x and maxX below zero, so the first point sets both;
     * getInterceptBitmapForLr reads maxX < 0 as an empty pad.
     */
    private float minX = Float.MAX_VALUE;
    private float maxX = -1;
    private OnInputTimeUpListener timeUpListener;
    /**
     * Posted on pen lift and removed on touch-down, clear and destroy, so it runs only when the
     * pen stays up for the whole TIME_UP_DELAY; it runs on the view's UI thread.
     */
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            if (timeUpListener != null) {
                timeUpListener.onInputTimeUp();
            }
        }
    };

    public BJCAAnySignCmd526TouchViewForApi(Context context, int width, int height, boolean antiAlias, boolean isNoBrushes) {
        super(context);
        this.padWidth = width;
        this.padHeight = height;
        this.isNoBrushes = isNoBrushes;
        // Strokes go into this bitmap rather than the view's canvas, so they persist across
        // redraws and can be cut or copied later.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint.setAntiAlias(antiAlias);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored: the view is always padWidth by padHeight, the
        // same size as the bitmap.
        setMeasuredDimension(padWidth, padHeight);
    }

    @Override
    protected void onDraw(Canvas c) {
        // destroy recycles the bitmap, and drawing a recycled bitmap throws, so nothing is drawn
        // after that.
        if (!bitmap.isRecycled()) {
            c.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke cancels a pending time-up so the same word keeps growing; its first
                // point is a dot from (x, y) to itself at full pen size.
                removeCallbacks(timeUp);
                addPoint(x, y, penSize, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched historical samples are replayed in order so fast strokes keep every
                // point, each segment starting from the previous sample through lastX and lastY.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i), strokeWidth(event.getHistoricalX(i), event.getHistoricalY(i)), lastX, lastY);
                }
                addPoint(x, y, strokeWidth(x, y), lastX, lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The lift is written at the last drawn point with width -1 and nothing is drawn;
                // a cancelled gesture is recorded the same way.
                points.append(lastX).append(',').append(lastY).append(",-1\n");
                postDelayed(timeUp, TIME_UP_DELAY);
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * With brushes the line thins as the pen moves faster, down to half the pen size.
     */
    private float strokeWidth(float x, float y) {
        if (isNoBrushes) {
            return penSize;
        }
        // Example: with penSize 5, a 40 px step gives max(2.5, 7.5 - 2) = 5.5, and any step of 100
        // px or more gives the floor of 2.5.
        float distance = (float) Math.hypot(x - lastX, y - lastY);
        return Math.max(penSize / 2f, penSize * 1.5f - distance / 20f);
    }

    private void addPoint(float x, float y, float width, float fromX, float fromY) {
        paint.setStrokeWidth(width);
        canvas.drawLine(fromX, fromY, x, y, paint);
        points.append(x).append(',').append(y).append(',').append(width).append('\n');
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        lastX = x;
        lastY = y;
    }

    public String getPointsRecordString() {
        return points.toString();
    }

    public void setPenColor(int color) {
        paint.setColor(color);
    }

    public void setPenSize(int size) {
        penSize = size;
    }

    public void setOnInputTimeUpListener(OnInputTimeUpListener listener) {
        timeUpListener = listener;
    }

    /**
     * The written strokes cut out left to right, CUT_MARGIN px beyond them, at the full pad
     * height. Null when nothing is written.
     */
    public Bitmap getInterceptBitmapForLr() {
        if (maxX < 0) {
            return null;
        }
        // Example: strokes from x 30 to 200 on a 300 px pad cut from 20 to 210, a width of 190;
        // the clamps keep the cut inside the bitmap and at least 1 px wide.
        int left = Math.max(0, (int) (minX - CUT_MARGIN));
        int right = Math.min(padWidth, (int) (maxX + CUT_MARGIN));
        return Bitmap.createBitmap(bitmap, left, 0, Math.max(1, right - left), padHeight);
    }

    /**
     * The whole pad as it is drawn.
     */
    public Bitmap getFixedBitmap() {
        // A copy, so clearing the pad later does not change the returned image.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Wipes the pad and its points record for the next word.
     */
    public void clear() {
        removeCallbacks(timeUp);
        bitmap.eraseColor(Color.TRANSPARENT);
        points.setLength(0);
        minX = Float.MAX_VALUE;
        maxX = -1;
        invalidate();
    }

    /**
     * After this the pad cannot be drawn, cut or copied; onDraw skips the recycled bitmap.
     */
    public void destroy() {
        removeCallbacks(timeUp);
        timeUpListener = null;
        bitmap.recycle();
    }
}
