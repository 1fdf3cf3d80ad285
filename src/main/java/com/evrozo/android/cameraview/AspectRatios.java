/*
 * Holds the shared default ratio that both camera back ends start from.
 */
package com.evrozo.android.cameraview;

public class AspectRatios {
    /** Used when the layout names no tr_cameraAspectRatio. */
    public static final AspectRatio DEFAULT = AspectRatio.of(4, 3);
}
