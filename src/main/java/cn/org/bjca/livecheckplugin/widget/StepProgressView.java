/*
 * Draws a countdown ring: a grey full circle, a blue arc running clockwise from the top over
 * progress/max of the circle, and the progress number in the middle. The setters only store their
 * value and invalidate; all geometry comes from the view size at each draw.
 */
package cn.org.bjca.livecheckplugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The countdown of an action step: a ring filled to progress / max with the progress written in
 * the middle.
 */
public class StepProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int max = 100;
    private int progress;

    public StepProgressView(Context context) {
        super(context);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width and the ring is inset by it, so a 120 px view draws
        // a 10 px ring on a 100 px box.
        float stroke = getWidth() / 12f;
        ring.set(getPaddingLeft() + stroke, getPaddingTop() + stroke, getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(Color.rgb(65, 115, 219));
        // -90 starts the arc at the top; with max 100 and progress 25 it spans 90 degrees.
        canvas.drawArc(ring, -90, 360f * progress / max, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(ring.height() / 2);
        // Moving the baseline by half of ascent plus descent centres the digits vertically on the
        // ring.
        canvas.drawText(String.valueOf(progress), ring.centerX(), ring.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
