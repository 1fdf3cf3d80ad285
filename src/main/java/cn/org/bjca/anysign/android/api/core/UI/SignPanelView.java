/*
 * Strokes are drawn straight into an off-screen sheet bitmap, and onDraw copies it to the view. To
 * scroll, the view moves over the sheet; the sheet itself does not move. Every touch point widens
 * a bounding box of all that was drawn, and getBitmap crops the sheet to that box. clear resets
 * both the sheet and the box, and release frees the sheet, after which touches are ignored.
 */
package cn.org.bjca.anysign.android.api.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.org.bjca.anysign.android.api.core.UI.Interface.SignCallbacks;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.SignDialogAttribute;

/**
 * The free writing panel of WhiteBoard and Scrollable. One finger writes. A Scrollable panel's
 * sheet is SCROLL_PAGES views tall, and two fingers move it up and down.
 */
public class SignPanelView extends View {

    private static final int SCROLL_PAGES = 2;
    private static final int MARGIN = 10;

    private final CommentInputType type;
    private final SignCallbacks.MassWordParams massWordParams;
    private Bitmap sheet;
    private final Canvas canvas;
    private final Paint paint = new Paint();
    private float lastX;
    private float lastY;
    private float lastScrollY;
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -1;
    private float maxY = -1;

    public SignPanelView(CommentInputType type, Context context, ViewGroup.LayoutParams params,
                         SignDialogAttribute attribute, SignCallbacks.MassWordParams massWordParams) {
        super(context);
        this.type = type;
        this.massWordParams = massWordParams;
        setLayoutParams(params);
        setBackgroundColor(Color.WHITE);
        int pages = type == CommentInputType.Scrollable ? SCROLL_PAGES : 1;
        // The max with 1 keeps the bitmap valid when the params hold 0 or a negative layout
        // constant such as MATCH_PARENT, in which case that side is 1 px. Scrollable doubles the
        // height.
        sheet = Bitmap.createBitmap(Math.max(params.width, 1), Math.max(params.height, 1) * pages, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(sheet);
        paint.setAntiAlias(true);
        paint.setColor(attribute.penColor);
        paint.setStrokeWidth(attribute.penSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas c) {
        if (sheet != null) {
            c.drawBitmap(sheet, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheet == null) {
            return false;
        }
        // A multi-finger event only scrolls and never draws. The midpoint of the first two fingers
        // is tracked, and its change since the previous event moves the view.
        if (event.getPointerCount() > 1) {
            float y = (event.getY(0) + event.getY(1)) / 2;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && type == CommentInputType.Scrollable) {
                // Scroll is clamped to 0 up to sheet height minus view height: an 800 px sheet in
                // a 400 px view scrolls from 0 to 400. Only Scrollable moves; WhiteBoard just
                // tracks the midpoint.
                int maxScroll = sheet.getHeight() - getHeight();
                scrollTo(0, (int) Math.max(0, Math.min(maxScroll, getScrollY() + lastScrollY - y)));
            }
            lastScrollY = y;
            return true;
        }
        float x = event.getX();
        // Adds the scroll offset so the point lands on the sheet rather than on the visible
        // window.
        float y = event.getY() + getScrollY();
        // On down the segment starts where it ends, so a single tap draws a dot.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = x;
            lastY = y;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            canvas.drawLine(lastX, lastY, x, y, paint);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            lastX = x;
            lastY = y;
            invalidate();
        }
        return true;
    }

    /**
     * The strokes cut out with a small margin; a WhiteBoard result is fitted into the mass size.
     * Null when nothing is written.
     */
    public Bitmap getBitmap() {
        // maxX stays -1 until a point is drawn, so it marks an empty panel.
        if (sheet == null || maxX < 0) {
            return null;
        }
        // Adds a 10 px margin on each side, clamped to the sheet: strokes spanning x 5 to 105 are
        // cut from 0 to 115.
        int left = (int) Math.max(0, minX - MARGIN);
        int top = (int) Math.max(0, minY - MARGIN);
        int right = (int) Math.min(sheet.getWidth(), maxX + MARGIN);
        int bottom = (int) Math.min(sheet.getHeight(), maxY + MARGIN);
        Bitmap strokes = Bitmap.createBitmap(sheet, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        // Scaled by the smaller ratio so the aspect is kept: 300 by 100 strokes fitted into 600 by
        // 100 use min(2, 1) = 1 and stay 300 by 100.
        if (type == CommentInputType.WhiteBoard && massWordParams.width > 0 && massWordParams.height > 0) {
            float scale = Math.min((float) massWordParams.width / strokes.getWidth(), (float) massWordParams.height / strokes.getHeight());
            return Bitmap.createScaledBitmap(strokes, Math.max(1, (int) (strokes.getWidth() * scale)), Math.max(1, (int) (strokes.getHeight() * scale)), true);
        }
        return strokes;
    }

    /**
     * The whole sheet, written or not.
     */
    public Bitmap getScrollBitmap() {
        // Returns a copy, so later drawing or release leaves it unchanged.
        return sheet == null ? null : sheet.copy(Bitmap.Config.ARGB_8888, false);
    }

    public void clear() {
        // Erased to transparent, so the white view background shows through.
        sheet.eraseColor(Color.TRANSPARENT);
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -1;
        invalidate();
    }

    public void release() {
        if (sheet != null) {
            sheet.recycle();
            sheet = null;
        }
    }
}
