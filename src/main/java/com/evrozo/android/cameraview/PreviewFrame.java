/*
 * Holds the finder rectangle mapped into a frame or picture, together with the trimmed frame size,
 * as plain mutable fields. Both stay null until set.
 */
package com.evrozo.android.cameraview;

import android.graphics.Rect;

/**
 * The finder rectangle mapped into a preview frame or picture, with the size of that frame once trimmed to
 * the view's aspect ratio.
 */
public class PreviewFrame {

    private Rect rect;
    private Size size;

    public Rect getFrameRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
