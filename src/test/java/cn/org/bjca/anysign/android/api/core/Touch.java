package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Touches given to views as a finger would, and the views and ink found on screen. */
public class Touch {

    /** One stroke through the points (x, y, x, y, ...). */
    public static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** A cross of two strokes in a box of the given side. */
    public static void word(View view, int side) {
        stroke(view, side * .2f, side * .2f, side * .4f, side * .4f, side * .6f, side * .6f, side * .8f, side * .8f);
        stroke(view, side * .8f, side * .2f, side * .6f, side * .4f, side * .4f, side * .6f, side * .2f, side * .8f);
    }

    public static void tap(View view) {
        stroke(view, 1, 1);
    }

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

    /** Pixels that are neither transparent nor white. */
    public static int ink(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if ((p >>> 24) > 0 && (p & 0xffffff) != 0xffffff) {
                    count++;
                }
            }
        }
        return count;
    }
}
