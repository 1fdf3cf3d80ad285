/*
 * Draws the scan overlay over the camera preview and works out where the finder rectangle lies.
 * getmFramingRect derives the rectangle from the view size, the orientation and the percent
 * settings on every call. onDraw uses that rectangle for the mask, corner marks, edge bars, scan
 * line, texts and the optional decoded image. Setters that feed texts, edges, tips and images ask
 * for a redraw; the geometry and colour setters take effect on the next draw. The scan line keeps
 * its own offset and schedules its own redraws while it is on.
 */
package com.evrozo.android.cameraview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay over the camera preview: the finder rectangle (its centre in percent of the view, its width in
 * percent of the view and its height in percent of that width), a mask around it, corner marks, the card
 * edges the engine found, a moving scan line and the tip texts.
 */
public class FinderView extends View {

    /**
     * Pixels the scan line moves per draw. With the 30 ms redraw in onDraw that comes to about 200
     * pixels a second.
     */
    private static final int SCAN_LINE_STEP = 6;

    /**
     * The centre is in percent of the view's width and height. The width is in percent of the
     * view's width, and the height is in percent of the rectangle's own width, so the box keeps
     * its shape whatever the view's height.
     */
    private int rectCenterXPercent = 50;
    private int rectCenterYPercent = 45;
    private int rectPortraitWidthPercent = 85;
    private int rectPortraitHeightPercentByWidth = 63;
    private int rectLandscapeWidthPercent = 65;
    private int rectLandscapeHeightPercentByWidth = 63;
    /**
     * Colours are ARGB ints as Paint takes them.
     */
    private int mCornerColor = 0xFFFFFF00;
    private int mCornerLength = 50;
    private int mCornerSize = 8;
    private int mAlignmentColor = 0xFF00FF00;
    private int mAlignmentWidth = 5;
    private int mMaskColor = 0x88888888;
    private boolean mIsShowScanLine;
    private int mScanLineColor = 0xFF00FF00;
    /**
     * Distance of the scan line below frame.top. It is kept between draws so the line keeps
     * moving.
     */
    private int scanLineOffset;

    /**
     * Bit set of the edges to highlight, decoded bit by bit in onDraw.
     */
    private int alignmentLine;
    /**
     * The second tip line is drawn only when this is non-zero and its low five bits are not all
     * set.
     */
    private int detectTip;
    private boolean versionTip;
    private boolean showAboutInfo;
    private String tipText = "将卡片放入框内，并对齐边缘";
    private String useCameraType;
    private Size scanPhotoSize;
    private Size takePhotoSize;
    private Rect scanRectInPhoto;
    private String preOrPicSize;
    private Bitmap decodeBitmap;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FinderView(Context context) {
        super(context);
        // Converts 16 scaled pixels to pixels, so the text follows the user's font scale.
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The finder rectangle in view pixels, for the current orientation and size of the view.
     */
    public Rect getmFramingRect() {
        // Orientation comes from the configuration, not from the view's own width and height.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Example for a 1080x1920 portrait view: w = 1080 * 85 / 100 = 918, h = 918 * 63 / 100 =
        // 578, cx = 540, cy = 1920 * 45 / 100 = 864. That gives Rect(81, 575, 999, 1153).
        int w = getWidth() * (landscape ? rectLandscapeWidthPercent : rectPortraitWidthPercent) / 100;
        int h = w * (landscape ? rectLandscapeHeightPercentByWidth : rectPortraitHeightPercentByWidth) / 100;
        int cx = getWidth() * rectCenterXPercent / 100;
        int cy = getHeight() * rectCenterYPercent / 100;
        // Halving w and h with integer division rounds down. An odd width or height therefore
        // yields a rectangle one pixel smaller than computed.
        return new Rect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getmFramingRect();
        int width = getWidth();
        int height = getHeight();

        // The mask is four bands: full-width strips above and below the frame and side strips
        // level with it. This leaves the frame itself uncovered.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mMaskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(mCornerColor);
        // Each corner gets two bars, one mCornerLength wide and mCornerSize tall and one turned
        // upright, so they meet in an L at the frame corner.
        canvas.drawRect(frame.left, frame.top, frame.left + mCornerLength, frame.top + mCornerSize, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + mCornerSize, frame.top + mCornerLength, paint);
        canvas.drawRect(frame.right - mCornerLength, frame.top, frame.right, frame.top + mCornerSize, paint);
        canvas.drawRect(frame.right - mCornerSize, frame.top, frame.right, frame.top + mCornerLength, paint);
        canvas.drawRect(frame.left, frame.bottom - mCornerSize, frame.left + mCornerLength, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - mCornerLength, frame.left + mCornerSize, frame.bottom, paint);
        canvas.drawRect(frame.right - mCornerLength, frame.bottom - mCornerSize, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - mCornerSize, frame.bottom - mCornerLength, frame.right, frame.bottom, paint);

        // edges found by the engine: 0x1 left, 0x2 top, 0x4 right, 0x8 bottom
        paint.setColor(mAlignmentColor);
        if ((alignmentLine & 0x1) != 0) canvas.drawRect(frame.left, frame.top, frame.left + mAlignmentWidth, frame.bottom, paint);
        if ((alignmentLine & 0x2) != 0) canvas.drawRect(frame.left, frame.top, frame.right, frame.top + mAlignmentWidth, paint);
        if ((alignmentLine & 0x4) != 0) canvas.drawRect(frame.right - mAlignmentWidth, frame.top, frame.right, frame.bottom, paint);
        if ((alignmentLine & 0x8) != 0) canvas.drawRect(frame.left, frame.bottom - mAlignmentWidth, frame.right, frame.bottom, paint);

        // The height check avoids a modulo by zero when the view has not been laid out yet.
        if (mIsShowScanLine && frame.height() > 0) {
            // With a 578-pixel frame the offset runs 6, 12, … 576 and then wraps to 582 % 578 = 4.
            scanLineOffset = (scanLineOffset + SCAN_LINE_STEP) % frame.height();
            paint.setColor(mScanLineColor);
            canvas.drawRect(frame.left + mCornerSize, frame.top + scanLineOffset,
                    frame.right - mCornerSize, frame.top + scanLineOffset + 3, paint);
            // Only the frame area is redrawn, about every 30 ms. Each draw schedules the next one
            // while the flag stays on, and turning the flag off ends the chain after one more
            // draw.
            postInvalidateDelayed(30, frame.left, frame.top, frame.right, frame.bottom);
        }

        // Line spacing is 1.5 times the text size. Tip texts are placed in these steps below the
        // frame, and the trial text half a step above it.
        float line = paint.getTextSize() * 1.5f;
        paint.setColor(Color.WHITE);
        // The paint is shared with every shape drawn above, so the alignment set here must be
        // reset before the left-aligned info lines.
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(tipText, width / 2f, frame.bottom + line, paint);
        if (detectTip != 0 && (detectTip & 0x1F) != 0x1F) {
            canvas.drawText("请将卡片四边对齐取景框", width / 2f, frame.bottom + 2 * line, paint);
        }
        if (versionTip) {
            canvas.drawText("OCR引擎试用版", width / 2f, frame.top - line / 2, paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        if (showAboutInfo) {
            // Fields never set print as "null" in the concatenation.
            canvas.drawText(useCameraType + " Scan:" + scanPhotoSize + " Take:" + takePhotoSize, 8, line, paint);
            canvas.drawText(preOrPicSize + " Rect:" + scanRectInPhoto, 8, 2 * line, paint);
        }
        // Drawing a recycled bitmap throws, so the check skips one that has been freed.
        if (decodeBitmap != null && !decodeBitmap.isRecycled()) {
            int w = width / 3;
            // The image fills a third of the view's width at the bottom left, keeping its aspect
            // ratio: 1080 wide and a 640x480 bitmap give w = 360 and h = 270. Math.max avoids a
            // division by zero for a zero-width bitmap.
            int h = w * decodeBitmap.getHeight() / Math.max(1, decodeBitmap.getWidth());
            canvas.drawBitmap(decodeBitmap, null, new Rect(0, height - h, w, height), paint);
        }
    }

    public int getRectCenterXPercent() {
        return rectCenterXPercent;
    }

    public void setRectCenterXPercent(int rectCenterXPercent) {
        this.rectCenterXPercent = rectCenterXPercent;
    }

    public int getRectCenterYPercent() {
        return rectCenterYPercent;
    }

    public void setRectCenterYPercent(int rectCenterYPercent) {
        this.rectCenterYPercent = rectCenterYPercent;
    }

    public void setRectPortraitWidthPercent(int rectPortraitWidthPercent) {
        this.rectPortraitWidthPercent = rectPortraitWidthPercent;
    }

    public void setRectPortraitHeightPercentByWidth(int rectPortraitHeightPercentByWidth) {
        this.rectPortraitHeightPercentByWidth = rectPortraitHeightPercentByWidth;
    }

    public void setRectLandscapeWidthPercent(int rectLandscapeWidthPercent) {
        this.rectLandscapeWidthPercent = rectLandscapeWidthPercent;
    }

    public void setRectLandscapeHeightPercentByWidth(int rectLandscapeHeightPercentByWidth) {
        this.rectLandscapeHeightPercentByWidth = rectLandscapeHeightPercentByWidth;
    }

    public void setmCornerColor(int mCornerColor) {
        this.mCornerColor = mCornerColor;
    }

    public void setmCornerLength(int mCornerLength) {
        this.mCornerLength = mCornerLength;
    }

    public void setmCornerSize(int mCornerSize) {
        this.mCornerSize = mCornerSize;
    }

    public void setmAlignmentColor(int mAlignmentColor) {
        this.mAlignmentColor = mAlignmentColor;
    }

    public void setmAlignmentWidth(int mAlignmentWidth) {
        this.mAlignmentWidth = mAlignmentWidth;
    }

    public void setmMaskColor(int mMaskColor) {
        this.mMaskColor = mMaskColor;
    }

    public void setmIsShowScanLine(boolean mIsShowScanLine) {
        this.mIsShowScanLine = mIsShowScanLine;
        // The redraw restarts the self-scheduling scan line loop in onDraw when the line is turned
        // on.
        postInvalidate();
    }

    public void setmScanLineColor(int mScanLineColor) {
        this.mScanLineColor = mScanLineColor;
    }

    public void setUseCameraType(String useCameraType) {
        this.useCameraType = useCameraType;
    }

    public void setScanPhotoSize(Size scanPhotoSize) {
        this.scanPhotoSize = scanPhotoSize;
    }

    public void setTakePhotoSize(Size takePhotoSize) {
        this.takePhotoSize = takePhotoSize;
    }

    public void setScanRectInPhoto(Rect scanRectInPhoto) {
        this.scanRectInPhoto = scanRectInPhoto;
    }

    public void setPreOrPicSize(String preOrPicSize) {
        this.preOrPicSize = preOrPicSize;
    }

    public void setAlignmentLine(int alignmentLine) {
        this.alignmentLine = alignmentLine;
        postInvalidate();
    }

    public void setDetectTip(int detectTip) {
        this.detectTip = detectTip;
        postInvalidate();
    }

    public void setDecodeBitmap(Bitmap decodeBitmap) {
        this.decodeBitmap = decodeBitmap;
        postInvalidate();
    }

    public void setVersionTip(boolean versionTip) {
        this.versionTip = versionTip;
        postInvalidate();
    }

    public void setShowAboutInfo(boolean showAboutInfo) {
        this.showAboutInfo = showAboutInfo;
        postInvalidate();
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
        postInvalidate();
    }
}
