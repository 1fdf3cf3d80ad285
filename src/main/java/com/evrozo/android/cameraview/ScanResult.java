/*
 * Bundles one recognition's outcome. info is created with the result and filled in place, so it is
 * never null, while the two images stay null until set.
 */
package com.evrozo.android.cameraview;

import android.graphics.Bitmap;

import ocr.engine.core.CardTypes;

/**
 * One recognition: what was read (info), the card side's image and the head photo.
 */
public class ScanResult {

    private final CardTypes info = new CardTypes();
    private Bitmap fullImage;
    private Bitmap headImage;

    public CardTypes getInfo() {
        return info;
    }

    public Bitmap getFullImage() {
        return fullImage;
    }

    public void setFullImage(Bitmap fullImage) {
        this.fullImage = fullImage;
    }

    public Bitmap getHeadImage() {
        return headImage;
    }

    public void setHeadImage(Bitmap headImage) {
        this.headImage = headImage;
    }
}
