/*
 * Carries one scan's settings from the caller to the scanner screen. The engine and its id are
 * fixed at construction. Capture mode, side image, portrait source and the image flags are set
 * through setters. The other getters return constants, so the scanner always sees the same values
 * for those settings.
 */
package ocr.engine.core;

import android.app.Activity;
import android.util.Log;

import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TengineID;

import java.io.Serializable;

/**
 * Settings of one card scan, handed to the scanner screen as the Serializable extra "a" together with the
 * started engine. Settings without a setter keep the values given here.
 */
public class IdCardScanConfig implements Serializable {

    public enum CaptureMode {
        SCAN, TAKE
    }

    public enum SideImage {
        IDCARD_PORTRAIT, IDCARD_EMBLEM
    }

    public enum PortraitSource {
        PORTRAIT
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

    private final TRECAPI engine;
    private final TengineID engineId;
    /**
     * These defaults, SCAN and IDCARD_PORTRAIT, apply when no setter is called.
     */
    private CaptureMode captureMode = CaptureMode.SCAN;
    private SideImage sideImage = SideImage.IDCARD_PORTRAIT;
    private PortraitSource portraitSource = PortraitSource.PORTRAIT;
    private boolean enabled;
    /** Head photo returned with the result. */
    private boolean headImage;
    /** The whole card side cut out by the engine, instead of the camera picture. */
    private boolean fullImage;
    /** Resolution asked of the engine for the whole card side (written into TR_FULL_IMAGE). */
    public int fullImageValue;

    public IdCardScanConfig(TRECAPI engine, TengineID engineId) {
        this.engine = engine;
        this.engineId = engineId;
    }

    public TRECAPI getEngine() {
        return engine;
    }

    public TengineID getEngineId() {
        return engineId;
    }

    public CaptureMode getCaptureMode() {
        return captureMode;
    }

    public void setCaptureMode(CaptureMode captureMode) {
        this.captureMode = captureMode;
    }

    public SideImage getSideImage() {
        return sideImage;
    }

    public void setSideImage(SideImage sideImage) {
        this.sideImage = sideImage;
    }

    public void setPortraitSource(PortraitSource portraitSource) {
        this.portraitSource = portraitSource;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHeadImage() {
        return headImage;
    }

    /**
     * Despite its name, this sets the head photo flag read by isHeadImage.
     */
    public void setResultImageEnabled(boolean resultImageEnabled) {
        this.headImage = resultImageEnabled;
    }

    public boolean isFullImage() {
        return fullImage;
    }

    /**
     * Sets the flag read by isFullImage.
     */
    public void setOutputSideImage(boolean outputSideImage) {
        this.fullImage = outputSideImage;
    }

    public void setResolution(int resolution) {
        this.fullImageValue = resolution;
    }

    public int getResultCode() {
        return Activity.RESULT_OK;
    }

    /**
     * Always null, so code reading it needs a null check.
     */
    public Orientation getOrientation() {
        return null;
    }

    public boolean isCheckCopyMode() {
        return true;
    }

    public boolean isRotate180() {
        return false;
    }

    public boolean isDetectMode() {
        return false;
    }

    public boolean isScanMode() {
        return false;
    }

    public boolean isLogToFile() {
        return false;
    }

    public String getLogFilePath() {
        return null;
    }

    public int getLogLevel() {
        return Log.INFO;
    }

    public boolean isLegacyCamera() {
        return false;
    }

    public boolean isModeSwitchVisible() {
        return true;
    }

    public boolean isShowScanLine() {
        return true;
    }

    public int getScanLineColor() {
        return 0;
    }

    public boolean isHideVersionTip() {
        return false;
    }

    public boolean isShowAboutInfo() {
        return false;
    }

    public boolean isMakeMeasureSpec() {
        return false;
    }

    public boolean isShowDecodeBitmap() {
        return false;
    }

    public boolean isCropToRect() {
        return false;
    }

    public boolean isSaveImages() {
        return false;
    }

    public boolean isSaveImage() {
        return false;
    }

    public String getSaveImageDir() {
        return null;
    }

    public boolean isOmitCardRect() {
        return false;
    }

    /**
     * Both this and getParamValues return null, so callers must check before looping over them.
     */
    public TParam[] getParams() {
        return null;
    }

    public int[] getParamValues() {
        return null;
    }

    /**
     * Both maximum widths are 0 here.
     */
    public int getMaximumWidth() {
        return 0;
    }

    public int getMaximumPreviewWidth() {
        return 0;
    }
}
