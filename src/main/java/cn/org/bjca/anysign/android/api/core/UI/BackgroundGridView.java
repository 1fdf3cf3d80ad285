/*
 * Fixed-size view that draws only gray 2 px guide lines, with its size taken from the constructor.
 */
package cn.org.bjca.anysign.android.api.core.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Guide lines behind the writing canvas: a frame, square cells the height of the view, and a line
 * across the middle.
 */
public class BackgroundGridView extends View {

    private final int gridWidth;
    private final int gridHeight;
    private final Paint paint = new Paint();

    public BackgroundGridView(Context context, int width, int height) {
        super(context);
        this.gridWidth = width;
        this.gridHeight = height;
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the constructor size whatever the parent offers.
        setMeasuredDimension(gridWidth, gridHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by 1 px so the 2 px stroke is not half cut off at the edges.
        canvas.drawRect(1, 1, gridWidth - 1, gridHeight - 1, paint);
        // Vertical lines every gridHeight pixels: 600 by 200 gives lines at 200 and 400, making
        // three square cells. When the width is not a multiple of the height, a partial cell is
        // left at the right end.
        for (int x = gridHeight; x < gridWidth; x += gridHeight) {
            canvas.drawLine(x, 0, x, gridHeight, paint);
        }
        canvas.drawLine(0, gridHeight / 2f, gridWidth, gridHeight / 2f, paint);
    }
}
