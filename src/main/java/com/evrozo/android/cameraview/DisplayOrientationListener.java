/*
 * Tracks the display's rotation in 90-degree steps. Tilt events from OrientationEventListener only
 * prompt a fresh read of Display.getRotation. The subclass's onDisplayOrientationChanged runs only
 * when that reading differs from the last value dispatched. enable must come first: it stores the
 * display, starts the events and reports the current rotation at once.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

/**
 * Follows the rotation of the display (0, 90, 180 or 270 degrees) while enabled.
 */
public abstract class DisplayOrientationListener {

    private final OrientationEventListener orientationEventListener;
    private Display display;
    private int displayOrientation = 0;

    public DisplayOrientationListener(Context context) {
        orientationEventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Tilt events arrive continuously, so comparing with the stored value limits
                // callbacks to real rotation changes. The null check drops events that arrive
                // after disable.
                if (orientation != ORIENTATION_UNKNOWN && display != null) {
                    int degrees = degrees(display.getRotation());
                    if (degrees != displayOrientation) {
                        dispatch(degrees);
                    }
                }
            }
        };
    }

    /**
     * The default branch covers ROTATION_0 and any value not listed, so the result is always 0,
     * 90, 180 or 270.
     */
    private static int degrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private void dispatch(int degrees) {
        displayOrientation = degrees;
        onDisplayOrientationChanged(degrees);
    }

    public void enable(Display display) {
        this.display = display;
        orientationEventListener.enable();
        // This call skips the change check, so the subscriber always gets the starting rotation,
        // even when it is 0. The display passed in must not be null.
        dispatch(degrees(display.getRotation()));
    }

    public void disable() {
        orientationEventListener.disable();
        // Clearing the display makes the null check in the tilt handler ignore any late event.
        display = null;
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public abstract void onDisplayOrientationChanged(int displayOrientation);
}
