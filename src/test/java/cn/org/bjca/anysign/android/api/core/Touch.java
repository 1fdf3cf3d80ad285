/*
 * Feeds synthetic touches to views, finds views by type, and counts the ink drawn on bitmaps.
 * stroke builds one DOWN, MOVE and UP sequence; word and tap are built on it. signBoard and
 * writeWords combine word, tap and find to fill whole screens. The nested shadows append one entry
 * per drawn line or text to a bitmap's description and keep it through copy; ink counts those
 * entries.
 */
package cn.org.bjca.anysign.android.api.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import cn.org.bjca.anysign.android.api.core.UI.SignPanelView;
import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

import static org.robolectric.Shadows.shadowOf;

/**
 * Touches given to views as a finger would, and the views and ink found on screen. In the default
 * graphics mode a Bitmap keeps no drawn pixels; these shadows make lines and text drawn on a
 * bitmap's Canvas part of its description, which copies keep, and give fonts a height that grows
 * with the text size.
 */
public class Touch {

    /** One stroke through the points (x, y, x, y, ...). */
    public static void stroke(View view, float... xy) {
        // Every event of a stroke shares one timestamp, used as both down time and event time.
        long t = SystemClock.uptimeMillis();
        // Events go straight to the view's dispatchTouchEvent, so coordinates are in the view's
        // own frame.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // A two-value stroke, as tap sends, skips the loop and lifts where it pressed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** A cross of two strokes in a box of the given side. */
    public static void word(View view, int side) {
        // One diagonal from (0.2s,0.2s) to (0.8s,0.8s), then the opposite one. With side 200 the
        // first stroke's points are (40,40), (80,80), (120,120) and (160,160).
        stroke(view, side * .2f, side * .2f, side * .4f, side * .4f, side * .6f, side * .6f, side * .8f, side * .8f);
        stroke(view, side * .8f, side * .2f, side * .6f, side * .4f, side * .4f, side * .6f, side * .2f, side * .8f);
    }

    public static void tap(View view) {
        // Presses and lifts at (1,1) inside the view, going through touch handling instead of
        // performClick.
        stroke(view, 1, 1);
    }

    /**
     * Collects the root first and then each child subtree in order. This pre-order is what the
     * index-based lookups in the tests rely on.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** A word written on the handwriting board in front of the activity, then confirmed. */
    public static void signBoard(Activity board) {
        // The first SignPanelView gets a 200 px cross, and the first ImageButton confirms it.
        word(find(board.getWindow().getDecorView(), SignPanelView.class).get(0), 200);
        tap(find(board.getWindow().getDecorView(), ImageButton.class).get(0));
    }

    /** A word written on both picture pads of the activity, then its third button (confirm) clicked; returns the pads. */
    public static List<BJCAAnySignCmd526TouchViewForApi> writeWords(Activity words) {
        List<BJCAAnySignCmd526TouchViewForApi> pads = find(words.getWindow().getDecorView(), BJCAAnySignCmd526TouchViewForApi.class);
        word(pads.get(0), pads.get(0).getWidth());
        word(pads.get(1), pads.get(1).getWidth());
        find(words.getWindow().getDecorView(), Button.class).get(2).performClick();
        return pads;
    }

    /** Lines and text drawn on the bitmap, as its description records them. */
    public static int ink(Bitmap bitmap) {
        // A limit of -1 keeps trailing empty pieces, so an entry at the very end still counts. For
        // example "x Line a Text b" splits into 3 pieces and gives 2.
        return shadowOf(bitmap).getDescription().split("Line |Text ", -1).length - 1;
    }

    @Implements(Canvas.class)
    public static class InkCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // Lets the legacy shadow record the call first, then appends the endpoints rounded to
            // whole pixels, the format the scroll test matches.
            super.drawLine(x0, y0, x1, y1, paint);
            appendDescription(String.format(" Line (%.0f,%.0f)-(%.0f,%.0f)", x0, y0, x1, y1));
        }

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            appendDescription(" Text " + text);
        }
    }

    @Implements(Bitmap.class)
    public static class InkBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected Bitmap copy(Bitmap.Config config, boolean mutable) {
            Bitmap copy = super.copy(config, mutable);
            // Without this the copy would lose the recorded ink, and results built from copies
            // would count as empty.
            shadowOf(copy).setDescription(getDescription());
            return copy;
        }
    }

    @Implements(Paint.class)
    public static class SizedFont extends ShadowPaint {
        @Implementation
        protected float getFontMetrics(Paint.FontMetrics metrics) {
            // The ascent is the full text size and the descent a quarter of it, so size 100 gives
            // top -100, bottom 25 and a line height of 125.
            metrics.top = metrics.ascent = -getTextSize();
            metrics.bottom = metrics.descent = getTextSize() / 4;
            return getTextSize() * 5 / 4;
        }
    }
}
