/*
 * Shows a camera preview with a FinderView overlay inside a FrameLayout, and hands nearly all
 * camera state to a CameraViewImpl picked in the constructor from the static CameraConfig flags
 * and the SDK level. The public getters and setters mostly forward to cameraImpl, but the width
 * limits are also kept on this view so that start() can rebuild cameraImpl as Camera1 and carry
 * state across through onSaveInstanceState and onRestoreInstanceState. onMeasure sizes the overlay
 * with this view and, when makeMeasureSpec is set, scales the preview child to cover the whole
 * view. computeFrameRect maps the overlay's framing rect into preview or picture pixels.
 * CameraConfig.useCamera1 is static and is both read and written here, so it is shared by every
 * instance.
 */
package com.evrozo.android.cameraview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import cn.org.bjca.signet.component.ocr.activity.R;

import java.util.Set;

/**
 * The full constructor must finish before any other method is called, because it assigns
 * cameraImpl and finderView and most methods dereference them without a null check; in edit mode
 * both stay null.
 */
public class CameraView extends FrameLayout {

    /**
     * Facing values go straight to cameraImpl.setFacing; switchFacing treats any value other than
     * FACING_BACK as front and switches to back.
     */
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    /**
     * Flash modes go straight to cameraImpl.setFlash; the constructor's default is FLASH_AUTO.
     */
    public static final int FLASH_OFF =0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    /**
     * Only gates pinch zoom in onTouchEvent; the constructor overwrites this initial true with the
     * enableZoom attribute, whose default is false.
     */
    private boolean zoomEnabled = true;

    /**
     * Kept here as well as on cameraImpl so start() can reapply it to the replacement impl; zero
     * also changes the default of useHighResPicture in the constructor.
     */
    private int maximumWidth = 0;

    /**
     * Mirrored for the same reason as maximumWidth; the constructor's default is 2000.
     */
    private int maximumPreviewWidth=0;

    /**
     * Replaced as a whole by start(); listeners, width limits and saved state have to be moved
     * onto the new instance by hand.
     */
    CameraViewImpl cameraImpl;

    /**
     * Only setMakeMeasureSpec sets this, so the preview is scaled to cover the view only after
     * that call and the next measure pass.
     */
    protected boolean makeMeasureSpec = false;
    /**
     * Measured with the same specs as this view in every onMeasure branch, so its framing rect
     * follows this view's size.
     */
    protected FinderView finderView;
    public int orientation=-1;

    /**
     * Null in edit mode; enabled on attach and disabled on detach, it pushes rotation changes into
     * cameraImpl, and onMeasure reads its last orientation.
     */
    private final DisplayOrientationListener displayOrientationListener;

    /**
     * The constructor forces this to true; no attribute is read for it.
     */
    private boolean adjustViewBounds;

    /**
     * The constructor reads these finder attributes once and copies them into finderView; nothing
     * here copies them again, so later changes to the fields would not reach the overlay.
     */
    private int rectCenterXPercent;
    private int rectCenterYPercent;
    private int rectPortraitWidthPercent;
    private int rectPortraitHeightPercentByWidth;
    private int rectLandscapeWidthPercent;
    private int rectLandscapeHeightPercentByWidth;
    private int cornerColor;
    private int cornerLength;
    private int cornerSize;
    private int alignmentColor;
    private int alignmentWidth;
    private int maskColor;
    private boolean showScanLine;
    private int scanLineColor;

    public CameraView(Context context) {
        this(context, null);
    }

    /**
     * Maps the overlay's framing rect into pixel coordinates of the preview frame, or of the
     * picture when isPictureData is true, and returns that rect with the cropped image size. The
     * view must already have a non-zero size from layout, because both the view ratio and the rect
     * fractions divide by getWidth and getHeight.
     */
    public PreviewFrame computeFrameRect(boolean isPictureData){
        Size preOrPicSize = isPictureData ? getPictureSize() : getPreviewSize();
        int preOrPicW = preOrPicSize.getWidth();
        int preOrPicH = preOrPicSize.getHeight();
        Logger.info("preOrPicW:" + preOrPicW + " preOrPicH:" + preOrPicH);

        int cvWidth = getWidth();
        int cvHeight = getHeight();
        Logger.info("cvWidth:" + cvWidth + " cvHeight:" + cvHeight);

        Rect frameRect = getFinderView().getmFramingRect();
        Logger.info("fragmentReact:" + frameRect);

        PreviewFrame previewFrame = new PreviewFrame();

        Size realSize;
        float ratio;
        // Width over height of this view; for example 1080 by 2160 gives 0.5.
        float cvRatio = (float) cvWidth / (float) cvHeight;
        Logger.info("cvRatio:" + cvRatio);

        int realPreOrPicW;
        int realPreOrPicH;
        // Orients the camera size to the screen, so the long side becomes the width in landscape
        // and the height in portrait; for example 1920x1080 in portrait gives 1080 wide, 1920 high
        // and a ratio of 0.5625.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //now is landscape case
            int longSize = Math.max(preOrPicW, preOrPicH);
            int shortSize = Math.min(preOrPicW, preOrPicH);
            realPreOrPicW = longSize;
            realPreOrPicH = shortSize;
            ratio = (float)longSize / (float) shortSize;
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //now is portrait case
            int shortSize = Math.min(preOrPicW, preOrPicH);
            int longSize = Math.max(preOrPicW, preOrPicH);
            realPreOrPicW = shortSize;
            realPreOrPicH = longSize;
            ratio = (float)shortSize / (float) longSize;
        } else {
            Logger.warn("exception");
            realPreOrPicW = preOrPicW;
            realPreOrPicH = preOrPicH;
            ratio = (float)preOrPicW / (float) preOrPicH;
        }
        Logger.info("preOrPicRatio:" + ratio);

        // Crops the image size to the view's ratio: a wider view keeps the image width and cuts
        // the height, a narrower view keeps the height and cuts the width, and equal ratios change
        // nothing. Continuing the example, 0.5 < 0.5625, so the width becomes (int)(1920 * 0.5) =
        // 960 and the size is 960x1920.
        if(cvRatio > ratio) {
            realPreOrPicH = (int) ((float) realPreOrPicW / cvRatio);
        } else if(cvRatio < ratio) {
            realPreOrPicW = (int) ((float) realPreOrPicH * cvRatio);
        }
        Logger.info("realPreOrPicWidth:" + realPreOrPicW + " realPreOrPicHeight:" + realPreOrPicH);

        int frameLeft = frameRect.left;
        int frameRight = frameRect.right;
        int frameTop = frameRect.top;
        int frameBottom = frameRect.bottom;

        // The rect centre comes from the finder's percentage settings, not from where frameRect
        // itself sits on screen.
        int cameraViewRectCenterXPercent = getFinderView().getRectCenterXPercent();
        int cameraViewRectCenterYPercent = getFinderView().getRectCenterYPercent();

        float realCenterX_BitmapSizePercent =(float) cameraViewRectCenterXPercent / (float) 100;
        float realCenterY_BitmapSizePercent =(float) cameraViewRectCenterYPercent / (float) 100;

        float detailRectCenterX = realPreOrPicW * realCenterX_BitmapSizePercent;
        // With the 50 and 45 percent defaults and a 960x1920 size, the centre is 480.0 on x and
        // (int)864.0 = 864 on y.
        int detailRectCenterY = (int) (realPreOrPicH * realCenterY_BitmapSizePercent);

        // Half of the frame's width and height as fractions of the view, because the result rect
        // is built outward from the centre by these half-extents; a 918 px wide frame in a 1080 px
        // view gives 0.425.
        float viewRectOfWidth = (float)(frameRight - frameLeft) / 2 / cvWidth;
        float viewRectOfHeight = (float)(frameBottom - frameTop) / 2 / cvHeight;

        float realRectW = realPreOrPicW * viewRectOfWidth;
        float realRectH = realPreOrPicH * viewRectOfHeight;

        // With a half-width of 960 * 0.425 = 408, the left edge is 72 and the right edge is 888;
        // the right edge truncates the centre to int before adding the float half-width.
        Rect realRect = new Rect((int) (detailRectCenterX - realRectW), (int) (detailRectCenterY - realRectH),
                (int) ((int) detailRectCenterX + realRectW), (int) (detailRectCenterY + realRectH));
        realSize = new Size(realPreOrPicW, realPreOrPicH);

        previewFrame.setRect(realRect);
        previewFrame.setSize(realSize);

        Logger.debug("fragment rect:" + realRect);
        Logger.debug("realBitmap size:" + realSize);

        return previewFrame;
    }

    /**
     * 获取是否缩放图片至边界
     */
    public boolean getMakeMeasureSpec(){
        return makeMeasureSpec;
    }

    /**
     * 是否开启缩放功能
     */
    public boolean getZoomEnabled(){
        return zoomEnabled;
    }

    /**
     * Rebuilds cameraImpl as Camera1 with a SurfaceView preview, but only when the current impl
     * reports no error; otherwise it only refreshes the finder sizes. State is saved from the old
     * impl before the swap and restored onto the new one, so facing, ratio, autoFocus, flash, zoom
     * and display orientation carry over; the maximum widths are reapplied from fields kept on
     * this view, and the listeners set on the old impl are handed to the new one.
     */
    public void start() {
        Logger.info("start");
        // Rebuilds only while the current impl reports no error; the finder sizes below are
        // refreshed on both paths.
        if (!cameraImpl.hasCameraError()) {
            Logger.info("!start");
            // State has to be read before cameraImpl is reassigned, because onSaveInstanceState
            // takes every value from the current impl.
            Parcelable state = onSaveInstanceState();
            CameraViewImpl oldImpl = cameraImpl;
            // Passing forceSurface as true makes createPreviewImpl call finderView.bringToFront,
            // so finderView moves to the end of this layout's child order.
            cameraImpl = new Camera1Impl(createPreviewImpl(getContext(), true),
                    getContext());
            // Listeners are stored on the impl, so each one is read off the old instance and set
            // again on the new one.
            cameraImpl.setOnCameraErrorListener(oldImpl.errorListener);
            cameraImpl.setOnFocusLockedListener(oldImpl.focusLockedListener);
            cameraImpl.setOnTurnCameraFailListener(oldImpl.turnCameraFailListener);
            cameraImpl.setOnPictureTakenListener(oldImpl.pictureTakenListener);
            cameraImpl.setOnFrameBytesListener(oldImpl.frameBytesListener);
            cameraImpl.setOnPictureBytesAvailableListener(oldImpl.pictureBytesAvailableListener);

            // The limits come from this view's fields, because SavedState does not carry them.
            cameraImpl.setMaximumWidth(maximumWidth);
            cameraImpl.setMaximumPreviewWidth(maximumPreviewWidth);
            // Runs setFacing, setAspectRatio, setAutoFocus, setFlash and setZoomEnabled against
            // the new impl and copies displayOrientation onto it.
            onRestoreInstanceState(state);
            // Static, so any CameraView built after this point also picks Camera1 and a
            // SurfacePreview.
            CameraConfig.useCamera1 = true;

            if (finderView != null) {
                finderView.setUseCameraType("Camera1");
            }

            // Checked again after the restore; a failure is reported only through the error
            // listener copied from the old impl, if one was set.
            if(cameraImpl.hasCameraError()){
                Logger.warn("camera open error");
                if(cameraImpl != null && cameraImpl.errorListener != null){
                    cameraImpl.errorListener.onCameraError(new Exception("camera open error"), "摄像头打开失败");
                }
            }
        }

        // Reads the current impl's sizes, which belong to the new Camera1 instance when the
        // rebuild ran.
        getFinderView().setScanPhotoSize(getPreviewSize());
        getFinderView().setTakePhotoSize(getPictureSize());
    }

    public void stop() {
        cameraImpl.stop();
    }

    /**
     * 在前后摄像头之间切换
     */
    public void switchFacing() {
        if (getFacing() == FACING_BACK) {
            setFacing(FACING_FRONT);
        } else {
            setFacing(FACING_BACK);
        }
    }

    public void takePicture() {
        cameraImpl.takePicture();
    }

    public boolean getAdjustViewBounds() {
        return adjustViewBounds;
    }

    /**
     * Gets the current aspect ratio of this view.
     *
     * @return The current {@link AspectRatio}.
     */
    public AspectRatio getAspectRatio() {
        return cameraImpl.getAspectRatio();
    }

    /**
     * 获取当前自动对焦模式
     */
    public boolean getAutoFocus() {
        return cameraImpl.getAutoFocus();
    }

    /**
     * 获取cameraImpl实例
     */
    public CameraViewImpl getCameraViewImpl() {
        return cameraImpl;
    }

    public int getDefaultOrientation() {
        // Returns 0 when no impl exists, which is the case in edit mode.
        if (cameraImpl != null) {
            return cameraImpl.getDefaultOrientation();
        }

        return 0;
    }

    /**
     * 获取当前相机类型
     */
    public int getFacing() {
        return cameraImpl.getFacing();
    }

    /**
     * 获取当前{@link FinderView}
     */
    public FinderView getFinderView() {
        return finderView;
    }

    //获取当前闪光灯模式
    public int getFlash() {
        return cameraImpl.getFlash();
    }

    public int getMaximumPreviewWidth() {
        return maximumPreviewWidth;
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    public Size getPictureSize() {
        return cameraImpl.getPictureSize();
    }

    //获取当前预览尺寸
    public Size getPreviewSize() {
        return cameraImpl.getPreviewSize();
    }

    public Set<AspectRatio> getSupportedAspectRatios() {
        return cameraImpl.getSupportedAspectRatios();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            Logger.info("onAttachedToWindow !isInEditMode");
            // Casts the context to Activity to get the display, so outside edit mode this view
            // must be inflated with an Activity context.
            displayOrientationListener.enable(((Activity) getContext())
                    .getWindowManager().getDefaultDisplay());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            Logger.info("onDetachedFromWindow !isInEditMode");
            // Disabled before super so no orientation callback reaches cameraImpl after detach.
            displayOrientationListener.disable();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.info("CameraView onMeasure:" + widthMeasureSpec + ", " + heightMeasureSpec);

        // With adjustViewBounds on and the camera open, a single exact dimension fixes the other
        // through the aspect ratio; every other case measures normally.
        if (adjustViewBounds) {
            Logger.info("mAdjustViewBounds:true");
            //如果相机还没打开,恢复到默认的宽高
            if (!isCameraOpened()) {
                Logger.info("isCameraOpened:false");
                // Before the camera opens, the given specs are used unchanged.
                finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                // For example, an exact width of 1080 with getRatio() of 1.5 gives a height of
                // 1620; under AT_MOST 2000 that stays 1620, and under AT_MOST 1500 it is capped to
                // 1500.
                int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.getRatio());
                if (heightMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
                // finderView is measured with the same specs as this view so the overlay covers
                // exactly the same area.
                finderView.measure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                final AspectRatio ratio = getAspectRatio();
                assert ratio != null;
                int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.getRatio());
                if (widthMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                finderView.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                finderView.measure(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            finderView.measure(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        //按预览宽高比测量预览控件
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        AspectRatio ratio = getAspectRatio();
        // Falls back to AspectRatios.DEFAULT because the impl can return null here.
        if (ratio == null) {
            Logger.warn("ratio is null");
            ratio = AspectRatios.DEFAULT;
        }

        int displayOrientation = displayOrientationListener.getDisplayOrientation();
        Logger.info("displayOrientation:" + displayOrientation
                + " " + width + "x" + height);
        // For display orientations 0 and 180 the ratio is inverted before it is compared with the
        // view's width and height.
        if (displayOrientation % 180 == 0) {
            Logger.info("ration.inverse()");
            ratio = ratio.inverse();
        }

        Logger.info("previewImpl measure");
        if (makeMeasureSpec) {// 摄像头充满控件
            Logger.info("makeMeasureSpec On");

            // Cover scaling in integer arithmetic: if the view's height is below width * y / x,
            // the width is kept and the height grown; otherwise the height is kept and the width
            // becomes height * x / y. For example, 1080x2160 with 3:4 gives 1440, which is not
            // greater than 2160, so the preview is measured as 1620x2160 and extends past the
            // view's sides.
            if (height < width * ratio.getY() / ratio.getX()) {//预览高会有留白,等比例放大
                cameraImpl.getPreview().
                        measure(
                                MeasureSpec.makeMeasureSpec(
                                        width,
                                        MeasureSpec.EXACTLY
                                ),
                                MeasureSpec.makeMeasureSpec(
                                        width * ratio.getY() / ratio.getX(),
                                        MeasureSpec.EXACTLY
                                )
                        );

            } else {
                cameraImpl.getPreview().
                        measure(
                                MeasureSpec.makeMeasureSpec(
                                        (height * ratio.getX()) / ratio.getY(),
                                        MeasureSpec.EXACTLY
                                ),
                                MeasureSpec.makeMeasureSpec(
                                        height,
                                        MeasureSpec.EXACTLY
                                )
                        );

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any other state type goes to the superclass unchanged, so no camera setting changes.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restores through the public setters, which forward to cameraImpl; setAspectRatio may
        // also request a layout.
        setFacing(ss.facing);
        setAspectRatio(ss.aspectRatio, true);
        setAutoFocus(ss.autoFocus);
        setFlash(ss.flash);
        setZoomEnabled(ss.zoomEnabled);

        // Written straight to the impl field, without calling setDisplayOrientation.
        cameraImpl.displayOrientation = ss.displayOrientation;
        Logger.info("恢复相机方向:" + cameraImpl.displayOrientation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Also called directly by start() to carry settings from the old impl to the new one.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.facing = getFacing();
        state.aspectRatio = getAspectRatio();
        state.autoFocus = getAutoFocus();
        state.flash = getFlash();
        state.zoomEnabled = getZoomEnabled();

        // Read from the impl's field, which the orientation listener updates through
        // setDisplayOrientation.
        state.displayOrientation = cameraImpl.displayOrientation;
        Logger.info("保存相机方向:" + cameraImpl.displayOrientation);

        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // The touch is not consumed when there is no impl, which is the case in edit mode.
        if (cameraImpl == null) {
            return false;
        }

        final int action = event.getActionMasked();
        // Any two-pointer event is consumed even with zoom disabled; when the first finger lifts,
        // the pinch ends and the rest goes to handleZoomEvent.
        if (event.getPointerCount() == 2) {
            if(zoomEnabled) {
                if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP) {
                    cameraImpl.onPinchEnd();
                } else {
                    cameraImpl.handleZoomEvent(event);
                }
            }
            return true;
        }

        // A single-finger release asks the impl to focus at the touch point in view coordinates;
        // points on or beyond the left or top edge are skipped.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x;
            int y;
            try {
                x = (int) event.getX();
                y = (int) event.getY();
                if(x <= 0 || y <= 0){
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
            Point point = new Point(x, y);
            cameraImpl.focusAtPoint(point);
        }

        // Returns true for every event so this view keeps receiving the rest of the gesture,
        // including the ACTION_UP that triggers focus.
        return true;
    }

    //设置是否根据相机预览大小适配控件大小
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        // Asks for a new layout only when the value actually changes, because onMeasure depends on
        // it.
        if (this.adjustViewBounds != adjustViewBounds) {
            this.adjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    //设置自动对焦模式
    public void setAutoFocus(boolean autoFocus) {
        cameraImpl.setAutoFocus(autoFocus);
    }

    //设置摄像头方向
    public void setFacing(int facing) {
        cameraImpl.setFacing(facing);

    }

    //设置闪光灯模式
    public void setFlash(int flash) {
        cameraImpl.setFlash(flash);
    }

    /**
     * 设置是否缩放图片至边界
     */
    public void setMakeMeasureSpec(boolean value) {
        // Does not request a layout, so the change shows on the next measure pass.
        this.makeMeasureSpec = value;
    }

    //设置预览支持的最大宽度
    public void setMaximumPreviewWidth(int maximumPreviewWidth) {
        // Stored on this view as well so start() can reapply it after replacing the impl; the same
        // holds for setMaximumWidth.
        this.maximumPreviewWidth = maximumPreviewWidth;
        cameraImpl.setMaximumPreviewWidth(maximumPreviewWidth);
    }

    //设置支持的最大宽度
    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
        cameraImpl.setMaximumWidth(maximumWidth);
    }

    public void setOnCameraErrorListener(CameraViewImpl.OnCameraErrorListener listener) {
        // Setting a listener before the impl exists does nothing; a listener set here survives
        // start(), which copies it to the new impl.
        if (cameraImpl != null) {
            cameraImpl.setOnCameraErrorListener(listener);
        }
    }

    public void setOnFocusLockedListener(CameraViewImpl.OnFocusLockedListener listener) {
        if (cameraImpl != null) {
            cameraImpl.setOnFocusLockedListener(listener);
        }
    }

    public void setOnFrameBytesListener(CameraViewImpl.OnFrameBytesListener listener) {
        if (cameraImpl != null) {
            cameraImpl.setOnFrameBytesListener(listener);
        }
    }

    public void setOnPictureBytesAvailableListener(CameraViewImpl.OnPictureBytesAvailableListener listener) {
        if (cameraImpl != null) {
            cameraImpl.setOnPictureBytesAvailableListener(listener);
        }
    }

    public void setOnPictureTakenListener(CameraViewImpl.OnPictureTakenListener listener) {
        if (cameraImpl != null) {
            cameraImpl.setOnPictureTakenListener(listener);
        }
    }

    public void setOnTurnCameraFailListener(CameraViewImpl.OnTurnCameraFailListener listener) {
        if (cameraImpl != null) {
            cameraImpl.setOnTurnCameraFailListener(listener);
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * 设置缩放灵敏度
     *
     * @param pixels 像素,预览像素*部分比例
     */
    public void setPixelsPerOneZoomLevel(int pixels) {
        if (cameraImpl != null) {
            cameraImpl.setPixelsPerOneZoomLevel(pixels);
        }
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        // Only affects pinch handling in onTouchEvent; the value is saved and restored with
        // SavedState.
        this.zoomEnabled = zoomEnabled;
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("WrongConstant")
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In edit mode the constructor stops here, leaving cameraImpl and finderView null.
        if (isInEditMode()) {
            Logger.info("isInEditMode");
            displayOrientationListener = null;
            return;
        }

        // Attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraView, defStyleAttr,
                R.style.WidgetCameraView);

        adjustViewBounds = true;
        String aspectRatio = a.getString(R.styleable.CameraView_tr_cameraAspectRatio);

        maximumPreviewWidth = a.getInt(R.styleable.CameraView_tr_maximumPreviewWidth, 2000);
        maximumWidth = a.getInt(R.styleable.CameraView_tr_maximumWidth, 2500);
        // Defaults to true only when maximumWidth is 0, so with the 2500 default Camera2Api23Impl
        // is picked only when the attribute asks for high-resolution pictures.
        boolean useHighResPicture = a.getBoolean(R.styleable.CameraView_tr_useHighResPicture, maximumWidth == 0);
        int facing = a.getInt(R.styleable.CameraView_tr_facing, FACING_BACK);
        boolean autoFocus = a.getBoolean(R.styleable.CameraView_tr_autoFocus, true);
        int flash = a.getInt(R.styleable.CameraView_tr_flash, CameraView.FLASH_AUTO);

        boolean enableZoom = a.getBoolean(R.styleable.CameraView_tr_enableZoom, false);

        rectCenterXPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterXPercent, 50);
        rectCenterYPercent = a.getInteger(R.styleable.CameraView_tr_rectCenterYPercent, 45);

        rectPortraitWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectPortraitWidthPercent, 85);
        rectPortraitHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectPortraitHeightPercentByWidth, 63);

        rectLandscapeWidthPercent = a.getInteger(R.styleable.CameraView_tr_rectLandscapeWidthPercent, 65);
        rectLandscapeHeightPercentByWidth = a.getInteger(R.styleable.CameraView_tr_rectLandscapeHeightPercentByWidth, 63);

        cornerColor = a.getColor(R.styleable.CameraView_tr_cornerColor, 0xFFFFFF00);
        cornerLength = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerLength, 50);
        cornerSize = a.getDimensionPixelSize(R.styleable.CameraView_tr_cornerSize, 8);
        alignmentColor = a.getColor(R.styleable.CameraView_tr_alignmentColor, 0xFF00FF00);
        alignmentWidth = a.getDimensionPixelSize(R.styleable.CameraView_tr_alignmentWidth, 5);
        maskColor = a.getColor(R.styleable.CameraView_tr_maskColor, Color.parseColor("#88888888"));
        showScanLine = a.getBoolean(R.styleable.CameraView_tr_showScanLine, false);
        scanLineColor = a.getColor(R.styleable.CameraView_tr_scanLineColor, 0xFF00FF00);

        a.recycle();

        // Internal setup
        final PreviewImpl preview = createPreviewImpl(context, false);

        // Camera1 when forced or below the Camera2 minimum SDK
        if (CameraConfig.useCamera1 || CameraConfig.forceLegacy
                || Build.VERSION.SDK_INT < CameraConfig.camera2MinSdk) {
            Logger.info("============== use Camera1");
            cameraImpl = new Camera1Impl(preview, context);
            CameraConfig.useCamera1 = true;
        } else if (Build.VERSION.SDK_INT >= 23 && useHighResPicture) {
            Logger.info("============== use Camera2Api23");
            cameraImpl = new Camera2Api23Impl(preview, context);
            CameraConfig.useCamera1 = false;
        } else {
            Logger.info("============== use Camera2");
            cameraImpl = new Camera2Impl(preview, context);
            CameraConfig.useCamera1 = false;
        }

        // The limits are applied before facing and the aspect ratio, so the impl has them when
        // those settings are made.
        cameraImpl.setMaximumWidth(maximumWidth);
        cameraImpl.setMaximumPreviewWidth(maximumPreviewWidth);

        setFacing(facing);
        setAutoFocus(autoFocus);
        setFlash(flash);
        setZoomEnabled(enableZoom);

        // A missing attribute falls back to AspectRatios.DEFAULT; a present one is parsed with
        // AspectRatio.parse.
        if (aspectRatio != null) {
            setAspectRatio(AspectRatio.parse(aspectRatio), true);
        } else {
            setAspectRatio(AspectRatios.DEFAULT, true);
        }
        // Display orientation detector
        displayOrientationListener = new DisplayOrientationListener(context) {
            @Override
            public void onDisplayOrientationChanged(int displayOrientation) {
                Logger.info("onDisplayOrientationChanged:" + displayOrientation);
                cameraImpl.setDisplayOrientation(displayOrientation);
            }
        };

        // Only the Camera1 path hands this listener to the impl; on Camera2 it still reaches the
        // impl through onDisplayOrientationChanged.
        if (CameraConfig.useCamera1
                || Build.VERSION.SDK_INT < CameraConfig.camera2MinSdk) {
            // Camera1 follows display orientation changes
            cameraImpl.setDisplayOrientationListener(displayOrientationListener);
        }

        //Get the parameters of the finder area ,display a viewfinder frame and assign the parameters
        finderView = new FinderView(context);
        finderView.setRectCenterXPercent(rectCenterXPercent);
        finderView.setRectCenterYPercent(rectCenterYPercent);
        finderView.setRectPortraitWidthPercent(rectPortraitWidthPercent);
        finderView.setRectPortraitHeightPercentByWidth(rectPortraitHeightPercentByWidth);
        finderView.setRectLandscapeWidthPercent(rectLandscapeWidthPercent);
        finderView.setRectLandscapeHeightPercentByWidth(rectLandscapeHeightPercentByWidth);
        finderView.setmCornerColor(cornerColor);
        finderView.setmCornerLength(cornerLength);
        finderView.setmCornerSize(cornerSize);
        finderView.setmAlignmentColor(alignmentColor);
        finderView.setmAlignmentWidth(alignmentWidth);
        finderView.setmMaskColor(maskColor);
        finderView.setmIsShowScanLine(showScanLine);
        finderView.setmScanLineColor(scanLineColor);
        // Records the camera type picked above; start() sets it to Camera1 again after rebuilding.
        finderView.setUseCameraType(CameraConfig.useCamera1 ? "Camera1" : "Camera2");
        addView(finderView);
    }

    /**
     * 设置缩放到指定级别
     *
     * @param zoomLevel 缩放级别
     */
    public void setZoomLevel(float zoomLevel) {
        cameraImpl.setZoomLevel(zoomLevel);
    }

    //使用suface or textureView 用于显示
    @NonNull
    private PreviewImpl createPreviewImpl(Context context, boolean forceSurface) {
        PreviewImpl preview;

        // A SurfacePreview is used below API 21, when Camera1 is active, or when forced; otherwise
        // a TexturePreview is used. Forcing needs finderView to exist, which start() guarantees
        // and the constructor avoids by passing false.
        if (Build.VERSION.SDK_INT < 21 || CameraConfig.useCamera1 || forceSurface) {
            Logger.info("SurfaceViewPreview");
            SurfacePreview surfacePreview = new SurfacePreview(context, this);

            if (forceSurface) {
                Logger.info("bringToFront");
                finderView.bringToFront();
            }

            preview = surfacePreview;
        } else {
            Logger.info("TextureViewPreview");
            preview = new TexturePreview(context, this);
        }

        return preview;
    }

    public boolean isCameraOpened() {
        return cameraImpl.isCameraOpened();
    }

    /**
     * 设置宽高比
     *
     * @param ratio   宽高比
     */
    public void setAspectRatio(AspectRatio ratio, boolean animate) {
        // A layout is requested only when the impl reports that the ratio was accepted or changed.
        if (cameraImpl.setAspectRatio(ratio, animate)) {
            requestLayout();
        }
    }

    /**
     * Carries camera settings through instance-state saving; writeToParcel must write the fields
     * in the same order the Parcel constructor reads them.
     */
    protected static class SavedState extends BaseSavedState {

        int facing;
        AspectRatio aspectRatio;
        boolean autoFocus;
        int flash;
        boolean zoomEnabled;
        int displayOrientation;

        @SuppressWarnings("WrongConstant")
        public SavedState(Parcel source, ClassLoader loader) {
            super(source);
            facing = source.readInt();
            // Read with the class loader supplied through CREATOR so the AspectRatio parcelable
            // can be rebuilt.
            aspectRatio = source.readParcelable(loader);
            // Each boolean is stored as one byte, 1 for true.
            autoFocus = source.readByte() != 0;
            flash = source.readInt();
            zoomEnabled = source.readByte() != 0;
            displayOrientation = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(facing);
            // Written with flags 0, paired with readParcelable in the reading constructor.
            out.writeParcelable(aspectRatio, 0);
            out.writeByte((byte) (autoFocus ? 1 : 0));
            out.writeInt(flash);
            out.writeByte((byte) (zoomEnabled ? 1 : 0));
            out.writeInt(displayOrientation);
        }

        /**
         * Built with ParcelableCompat.newCreator so createFromParcel receives a class loader for
         * the nested AspectRatio.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                });

    }

}
