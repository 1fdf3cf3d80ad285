/*
 * Runs a camera screen that feeds either live preview frames (SCAN mode) or shutter captures (TAKE
 * mode) to an OCR engine and returns the recognised card data to the launching activity. onCreate
 * must call readEngineConfig before initBaseView, because the view setup reads engineConfig and
 * engineId; onResume then applies the orientation, starts the camera and registers the frame and
 * picture callbacks. Preview bytes flow through handleScanFrame into decodeFrame, and captured
 * pictures flow through handleTakenPicture into decodePicture. Both paths share the static
 * takeBitmap and smallBitmap and the atomic flags decoding, takeEnabled and modePreparing. A
 * success puts a CardTypes into the result intent under "info" and finishes the screen.
 */
package com.evrozo.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ocr.engine.core.CardTypes;
import ocr.engine.core.EngineFactory;
import ocr.engine.core.IdCardScanConfig;
import ocr.engine.core.RecognitionEngine;

import cn.org.bjca.signet.component.ocr.activity.R;

import com.idcard.TParam;
import com.idcard.TRECAPI;
import com.idcard.TStatus;
import com.idcard.TengineID;
import com.evrozo.android.cameraview.CameraConfig;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.CameraViewImpl;
import com.evrozo.android.cameraview.FinderView;
import com.evrozo.android.cameraview.Logger;
import com.evrozo.android.cameraview.PreviewFrame;
import com.evrozo.android.cameraview.ScanResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles its own button clicks. Subclasses can change behaviour through the protected hooks
 * getLayoutId, shouldMirror, adjustDegree, preprocessBitmap and onDecodeException, while the two
 * synchronized decode entry points are final.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only this code is handled in onRequestPermissionsResult; results for any other code go to
     * the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 3002;

    /**
     * Set by readEngineConfig from the intent extra "a" and read by the view setup and by both
     * decode paths.
     */
    protected IdCardScanConfig engineConfig;
    /**
     * Native recognition handle taken from the config; readEngineConfig and switchCaptureMode set
     * its parameters, and each decode passes it to the recognition engine.
     */
    protected TRECAPI ocrEngine = null;
    /**
     * Chooses the recognition mode mapping, the finder rectangle geometry, the tip text and the
     * RecognitionEngine built by EngineFactory.
     */
    protected TengineID engineId;
    /**
     * Lets only one frame or picture be decoded at a time. The handle methods set it; it is
     * cleared after a decode, by a posted mode switch or by restartDelayed.
     */
    protected AtomicBoolean decoding = new AtomicBoolean(false);
    /**
     * True in TAKE mode. While true, scan frames are dropped; while false, taken pictures are
     * dropped.
     */
    protected AtomicBoolean takeEnabled = new AtomicBoolean(false);
    /**
     * Set by prepareModeChange. When it is set, the end of the next decode posts switchCaptureMode
     * instead of simply clearing decoding.
     */
    protected AtomicBoolean modePreparing = new AtomicBoolean(false);
    /**
     * Outcome of the last scan decode. A true value keeps decoding set, so that no further preview
     * frames are processed while the screen closes.
     */
    protected AtomicBoolean decodeResult = new AtomicBoolean(false);
    /**
     * Flash state is tracked here rather than read back from the camera, so the two stay in step
     * only through toggleFlash.
     */
    protected boolean flashOn = false;

    /**
     * Static so callers can read the full image after this activity finishes. Each new decode
     * recycles it first, and a successful result replaces it.
     */
    public static Bitmap takeBitmap;
    /**
     * Holds the head image from the last successful result and follows the same
     * recycle-and-replace rule as takeBitmap.
     */
    public static Bitmap smallBitmap;
    protected CameraView cameraView;
    /**
     * Default only; initBaseView overwrites it with the mode from the config.
     */
    protected IdCardScanConfig.CaptureMode captureMode = IdCardScanConfig.CaptureMode.SCAN;
    /**
     * Set when the engine's use-time string contains the marker text; a false value shows the
     * version tip on the finder view.
     */
    protected boolean authorizedVersion = false;
    protected ProgressDialog2 progressDialog;

    public View shutterButton;
    public View turnButton;
    public View captureCloseButton;
    public View shutterEffect;
    public View flashlightButton;
    public View modeChangeButton;
    /**
     * Remembers the configured scan-line setting so that switching back to SCAN can restore it
     * after TAKE mode hid the line.
     */
    protected boolean scanLineShown;

    /**
     * The constant's name becomes the file extension in saveBitmapToData, for example "takeBitmap"
     * plus png gives "takeBitmap.png".
     */
    public enum SaveFormat {
        png;
    }

    /**
     * Shows the overlay and fades its alpha to 0 over 300 ms. At the end it hides the overlay and
     * resets the alpha to 0.8, so the next flash starts from the same opacity. It runs whenever
     * focus locks.
     */
    private void fadeShutterEffect() {
        shutterEffect.setVisibility(View.VISIBLE);
        shutterEffect.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shutterEffect.setVisibility(View.GONE);
                        shutterEffect.setAlpha(0.8f);
                    }
                });
    }

    /**
     * Uses torch mode, so the light stays on through the preview and not only for a single
     * capture.
     */
    protected void toggleFlash() {
        Logger.print("changeFlash()");

        if (!flashOn) {
            cameraView.setFlash(CameraView.FLASH_TORCH);
            flashOn = true;
        } else {
            cameraView.setFlash(CameraView.FLASH_OFF);
            flashOn = false;
        }
    }

    /**
     * Flips between SCAN and TAKE. It re-selects the engine and inverts the recognition mode,
     * using the same mapping as readEngineConfig: TIDBANK uses RECMODE 0 in SCAN and 1 in TAKE,
     * and every other engine uses the reverse. Entering TAKE shows the shutter, clears the
     * alignment line and the debug decode bitmap, and hides the scan line.
     */
    protected void switchCaptureMode() {
        Logger.print("changeMode()");

        if (captureMode == IdCardScanConfig.CaptureMode.SCAN) {

            captureMode = IdCardScanConfig.CaptureMode.TAKE;
            takeEnabled.set(true);
            shutterButton.setVisibility(View.VISIBLE);
            ocrEngine.TR_SetSupportEngine(engineId);

            if (engineId == TengineID.TIDBANK) {
                ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            }

            cameraView.getFinderView().setAlignmentLine(0);
            cameraView.getFinderView().setDecodeBitmap(null);
            cameraView.getFinderView().setmIsShowScanLine(false);

        } else if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {

            captureMode = IdCardScanConfig.CaptureMode.SCAN;
            takeEnabled.set(false);
            shutterButton.setVisibility(View.INVISIBLE);
            ocrEngine.TR_SetSupportEngine(engineId);

            if (engineId == TengineID.TIDBANK) {
                ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 0);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 1);
            }

            // Restores the line only if the config originally enabled it.
            cameraView.getFinderView().setmIsShowScanLine(scanLineShown);

        }

    }

    /**
     * The progress dialog is shown only on the first press, because the compareAndSet blocks
     * repeats until modePreparing is cleared. In TAKE mode with no decode running, the switch
     * happens at once. Otherwise the switch is left to the end of the running or next decode,
     * which posts switchCaptureMode and dismisses the dialog.
     */
    protected void prepareModeChange() {
        Logger.print("changeModePrepare()");

        if (modePreparing.compareAndSet(false, true)) {
            if (progressDialog != null) {
                progressDialog.show();
                progressDialog.setMessage("切换中...");
            } else {
                progressDialog = new ProgressDialog2(this);
                progressDialog.show();
                progressDialog.setMessage("切换中...");
            }
        }

        if (captureMode == IdCardScanConfig.CaptureMode.TAKE && !decoding.get()) {
            switchCaptureMode();
            modePreparing.set(false);
            if (progressDialog != null) progressDialog.dismiss();
        }

    }

    /**
     * Called from onResume. The requested orientation is compared first, so a request is only made
     * when it would change. A missing config or orientation leaves the current setting alone.
     */
    protected void applyScreenOrientation() {
        Logger.print("changeScreenOrientation()");

        if (engineConfig == null) return;
        if (engineConfig.getOrientation() == null) return;

        if (engineConfig.getOrientation() == IdCardScanConfig.Orientation.LANDSCAPE) {
            Logger.print("Landscape");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (engineConfig.getOrientation() == IdCardScanConfig.Orientation.PORTRAIT) {
            Logger.print("Portrait");
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

    }

    /**
     * Reads the config from the intent and pushes every recognition setting into the native
     * engine. It must run before initBaseView, which uses engineConfig and engineId.
     */
    protected void readEngineConfig() {
        Logger.print("engineGetAndSetparam()");

        engineConfig = (IdCardScanConfig) (getIntent().getSerializableExtra("a"));
        if (engineConfig != null) {

            Logger.print("engineGetAndSetparam() engineConfig != null");

            Logger.print("OCR LIB ver:2.3.02-20210611");

            // With no engine, the toast is shown and the screen closes. engineId and every engine
            // parameter stay unset, while engineConfig remains non-null.
            ocrEngine = engineConfig.getEngine();
            if (ocrEngine == null) {
                Toast.makeText(this, "引擎为空", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // authorizedVersion depends on a marker inside this string; a null string counts as
            // not authorised.
            String useTime = ocrEngine.TR_GetUseTimeString();
            authorizedVersion = useTime != null && useTime.contains("授权版本");

            engineId = engineConfig.getEngineId();

            // An engine error returns result code 700 in a CardTypes under "info", using the
            // config's result code, and then closes the screen.
            TStatus supportStatus = ocrEngine.TR_SetSupportEngine(engineId);
            if (supportStatus != null && supportStatus == TStatus.TR_ENGINE_ERROR) {
                CardTypes cardTypes = new CardTypes();
                cardTypes.setCode(700);
                cardTypes.setMessage("TR_SetSupportEngine() UnsatisfiedLinkError");
                Intent intent = getIntent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("info", cardTypes);
                intent.putExtras(bundle);
                setResult(engineConfig.getResultCode(), intent);
                finish();
            }

            // Same mapping as switchCaptureMode: TIDBANK uses 0 for SCAN and 1 for TAKE, and the
            // other engines use 1 and 0.
            if (engineConfig.getCaptureMode() == IdCardScanConfig.CaptureMode.SCAN) {
                if (engineId == TengineID.TIDBANK) {
                    ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                } else {
                    ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                }
            } else if (engineConfig.getCaptureMode() == IdCardScanConfig.CaptureMode.TAKE) {
                if (engineId == TengineID.TIDBANK) {
                    ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 1);
                } else {
                    ocrEngine.TR_SetParam(TParam.T_SET_RECMODE, 0);
                }
            }

            // 指定是否返回头像
            if (engineConfig.isHeadImage()) {
                ocrEngine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
                // The bank-line stream flag follows the head-image setting in both branches.
                ocrEngine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_HEADIMG, 0);
                ocrEngine.TR_SetParam(TParam.T_SET_BANK_LINE_STREAM, 0);
            }

            // 复印件判断
            if (engineConfig.isCheckCopyMode()) {
                ocrEngine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_CHECKCOPY_MODE, 0);
            }

            if (engineConfig.isRotate180()) {
                ocrEngine.TR_SetParam(TParam.T_SET_ROTATE_180, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_ROTATE_180, 0);
            }

            // Quality evaluation is switched on whatever the config says.
            ocrEngine.TR_SetParam(TParam.T_SET_EVALUE_QUALITY, 1);

            if (engineConfig.isDetectMode()) {
                ocrEngine.TR_SetParam(TParam.T_SET_DETECT_MODE, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_DETECT_MODE, 0);
            }

            if (engineConfig.isScanMode()) {
                ocrEngine.TR_SetParam(TParam.T_SET_SCAN_MODE, 1);
            } else {
                ocrEngine.TR_SetParam(TParam.T_SET_SCAN_MODE, 0);
            }

            // File logging is turned on only when a non-empty log path is given. With file logging
            // requested but no path, the level is still applied and file output stays off.
            if (engineConfig.isLogToFile()) {
                if (engineConfig.getLogFilePath() != null && !"".equals(engineConfig.getLogFilePath())) {
                    Logger.setLogFile(engineConfig.getLogFilePath());
                    Logger.setLogConfig(engineConfig.getLogLevel(), engineConfig.isLogToFile());
                } else {
                    Logger.setLogConfig(engineConfig.getLogLevel(), false);
                }
            } else {
                Logger.setLogConfig(engineConfig.getLogLevel(), engineConfig.isLogToFile());
            }

            // Static flag read by the camera layer: the legacy camera is used when the config asks
            // for it or when the device SDK is below CameraConfig.legacySdkLevel.
            CameraConfig.forceLegacy = engineConfig.isLegacyCamera() || Build.VERSION.SDK_INT < CameraConfig.legacySdkLevel;

            // Extra parameters are applied pairwise, for example params [A, B] with values [1, 0]
            // sets A=1 and B=0. They come after the built-in settings, so they can override them.
            // If either array is null or the lengths differ, none is applied.
            TParam[] params = engineConfig.getParams();
            int[] paramValues = engineConfig.getParamValues();
            if (params != null && paramValues != null) {
                if (params.length == paramValues.length) {
                    Logger.print("params length:" + params.length);
                    for (int i = 0; i < params.length; i++) {
                        ocrEngine.TR_SetParam(params[i], paramValues[i]);
                    }
                }
            }

            // Applied last, so it overrides any DOC_CUT value passed in the extra parameters.
            if (engineId == TengineID.TIDDOCUMENT) {
                ocrEngine.TR_SetParam(TParam.T_SET_DOC_CUT, 1);
            }

        }
    }

    /**
     * A subclass layout must still contain every view id that initBaseView looks up.
     */
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }

    /**
     * Binds the controls and configures the finder view from engineConfig, so it must run after
     * readEngineConfig has set engineConfig and engineId.
     */
    protected void initBaseView() {
        Logger.print("initBaseView()");

        cameraView = findViewById(R.id.camera_view);
        shutterEffect = findViewById(R.id.shutter_effect);
        shutterButton = findViewById(R.id.shutter);
        turnButton = findViewById(R.id.turn);
        captureCloseButton = findViewById(R.id.capture_close);
        flashlightButton = findViewById(R.id.capture_flashlight);
        modeChangeButton = findViewById(R.id.capture_mode_change);
        shutterButton.setOnClickListener(this);
        turnButton.setOnClickListener(this);
        captureCloseButton.setOnClickListener(this);
        flashlightButton.setOnClickListener(this);
        modeChangeButton.setOnClickListener(this);

        // Without a camera flash the torch toggle is hidden, but it still takes up its place in
        // the layout.
        if (!getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightButton.setVisibility(View.INVISIBLE);
        }

        // The shutter and takeEnabled are set to match the configured mode, so the first callback
        // is routed to the right decode path.
        this.captureMode = engineConfig.getCaptureMode();
        if (captureMode == IdCardScanConfig.CaptureMode.SCAN) {
            shutterButton.setVisibility(View.INVISIBLE);
            takeEnabled.set(false);
        } else if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {
            shutterButton.setVisibility(View.VISIBLE);
            takeEnabled.set(true);
        }
        if (!engineConfig.isModeSwitchVisible()) {
            modeChangeButton.setVisibility(View.INVISIBLE);
        }

        // The finder rectangle and tip text both depend on engineId.
        configureRect(cameraView.getFinderView());
        configureTipText(cameraView.getFinderView());

        progressDialog = new ProgressDialog2(this);

        if (engineConfig.isShowScanLine()) {
            cameraView.getFinderView().setmIsShowScanLine(engineConfig.isShowScanLine());
            scanLineShown = engineConfig.isShowScanLine();
            // A colour of 0 keeps the finder view's default scan-line colour.
            if (engineConfig.getScanLineColor() != 0) {
                cameraView.getFinderView().setmScanLineColor(engineConfig.getScanLineColor());
            }
        }

        // The version tip is shown for unauthorised engines unless the config hides it.
        cameraView.getFinderView().setVersionTip(!authorizedVersion);

        if (engineConfig.isHideVersionTip()) cameraView.getFinderView().setVersionTip(false);
        cameraView.getFinderView().setShowAboutInfo(engineConfig.isShowAboutInfo());
        cameraView.setMakeMeasureSpec(engineConfig.isMakeMeasureSpec());
        // Width limits are applied only when they are positive, so 0 keeps the camera view's own
        // defaults.
        if (engineConfig.getMaximumWidth() > 0) {
            cameraView.setMaximumWidth(engineConfig.getMaximumWidth());
        }
        if (engineConfig.getMaximumPreviewWidth() > 0) {
            cameraView.setMaximumPreviewWidth(engineConfig.getMaximumPreviewWidth());
        }

    }

    /**
     * Hook used by both decode paths; returning true adds a horizontal flip after the rotation.
     */
    protected boolean shouldMirror() {
        Logger.print("needMirror()");
        return false;
    }

    /**
     * Registered after cameraView.start on every resume. Preview bytes go to handleScanFrame,
     * captures go to handleTakenPicture, a focus lock plays the shutter effect, and camera errors
     * open a dialog that closes the screen.
     */
    protected void setupCameraCallbacks() {
        Logger.print("setupCameraCallbacks()");

        cameraView.setOnFocusLockedListener(new CameraViewImpl.OnFocusLockedListener() {
            @Override
            public void onFocusLocked() {
                fadeShutterEffect();
            }
        });

        cameraView.setOnTurnCameraFailListener(new CameraViewImpl.OnTurnCameraFailListener() {
            @Override
            public void onTurnCameraFail(Exception e) {
                Toast.makeText(CameraActivity.this,
                        "切换相机失败，确定设备有其它镜头吗？", Toast.LENGTH_SHORT).show();
            }
        });

        cameraView.setOnCameraErrorListener(new CameraViewImpl.OnCameraErrorListener() {
            @Override
            public void onCameraError(Exception e, String msg) {
                showCameraErrorAndExit(e, msg);
            }
        });

        cameraView.setOnPictureTakenListener(new CameraViewImpl.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(Bitmap bitmap, int degree) {
                handleTakenPicture(bitmap, degree);
            }
        });

        cameraView.setOnFrameBytesListener(new CameraViewImpl.OnFrameBytesListener() {
            @Override
            public void onFrameBytes(byte[] data, int w, int h, int degree) {
                handleScanFrame(data, w, h, degree);
            }
        });

    }

    /**
     * The capture arrives later through onPictureTaken. The dialog is shown at once and is
     * dismissed by handleDecodeSuccess or handleDecodeFail for TAKE.
     */
    protected void startTakePicture() {
        Logger.print("startTakePicture()");

        if (cameraView != null) {
            cameraView.takePicture();
        }

        if (progressDialog != null) {
            progressDialog.show();
            progressDialog.setMessage("识别中...");
        }

    }

    /**
     * A failure is reported through the turn-camera-fail listener, which shows a toast.
     */
    protected void switchCamera() {
        Logger.print("switchCamera()");

        if (cameraView != null) {
            cameraView.switchFacing();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.shutter) {
            startTakePicture();
        } else if (id == R.id.turn) {
            switchCamera();
        } else if (id == R.id.capture_close) {
            finish();
        } else if (id == R.id.capture_flashlight) {
            toggleFlash();
        } else if (id == R.id.capture_mode_change) {
            prepareModeChange();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.print("onCreate");
        Logger.print("Brand:" + Build.BRAND + " Model:" + Build.MODEL);

        // Runs before the layout is set, and may already have called finish.
        readEngineConfig();

        setContentView(getLayoutId());

        // The helper must exist before onPause and ensureCameraStarted use it.
        uiHelper = new CameraUiHelper(this);
        initBaseView();
    }

    protected CameraUiHelper uiHelper;

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera ends frame and picture callbacks until the next resume starts it
        // again.
        cameraView.stop();
        uiHelper.pause();
        Logger.print("onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.print("onRequestPermissionsResult()");

        // A denied or empty result closes the screen. A grant needs no action here, because the
        // activity resumes and ensureCameraStarted tries again.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length <= 0 || grantResults[0]
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "没有获得相关权限", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode != PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        // The orientation is requested before the camera starts, so the preview opens in the
        // configured orientation.
        applyScreenOrientation();
        super.onResume();
        Logger.print("onResume");
        ensureCameraStarted();

    }

    /**
     * With the permission granted, the camera starts and the callbacks are attached. Without it,
     * the permission is requested, and the next resume after the dialog closes runs this method
     * again.
     */
    protected void ensureCameraStarted() {
        if (PermissionUtil.hasCameraPermission(this)) {
            Logger.print("cameraOnResume()");
            cameraView.start();
            setupCameraCallbacks();
            uiHelper.resume();
        } else {
            Logger.print("checkPermission()");
            if (!PermissionUtil.hasCameraPermission(this)) {
                PermissionUtil.requestPermission(this, Manifest.permission.CAMERA, PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Ignores frames in TAKE mode or while a decode is running. It frees the previous bitmaps,
     * decodes the frame on the calling thread and then decides whether decoding stays blocked.
     */
    protected final synchronized void handleScanFrame(byte[] data, int w, int h, int degree) {

        if (takeEnabled.get() == true) return;
        if (decoding.get() == true) return;

        Logger.print("decodeByScanOnCallback()");

        decoding.set(true);

        if (CameraActivity.takeBitmap != null
                && !CameraActivity.takeBitmap.isRecycled()) {
            CameraActivity.takeBitmap.recycle();
            CameraActivity.takeBitmap = null;
        }

        if (CameraActivity.smallBitmap != null
                && !CameraActivity.smallBitmap.isRecycled()) {
            CameraActivity.smallBitmap.recycle();
            CameraActivity.smallBitmap = null;
        }

        // Only a hint to the collector after the large bitmaps are recycled.
        System.gc();

        Logger.print("decodeByScan start");

        CardTypes info = this.decodeFrame(data, w, h, degree);

        Logger.print("decodeByScan end");

        if (info != null) {
            decodeResult.set(handleDecodeSuccess(IdCardScanConfig.CaptureMode.SCAN, info));
        } else {
            decodeResult.set(handleDecodeFail(IdCardScanConfig.CaptureMode.SCAN));
        }

        // A pending mode switch is posted to the view's thread, and decoding is cleared only after
        // the switch, so no frame is decoded in the old mode in between.
        if (modePreparing.get()) {

            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    switchCaptureMode();
                    if (progressDialog != null) progressDialog.dismiss();
                    modePreparing.set(false);
                    decoding.set(false);
                }
            });

        } else {
            // handleDecodeSuccess always returns true and finishes, so decoding stays set and
            // later frames are dropped. A SCAN failure returns false, so the next frame is
            // decoded.
            if (decodeResult.get() != true) decoding.set(false);
        }

    }

    /**
     * Identity here; subclasses can change the bitmap just before it reaches the recognition
     * engine in both paths.
     */
    protected Bitmap preprocessBitmap(Bitmap bitmap) {
        Logger.print("changeBitmap()");
        return bitmap;
    }

    /**
     * Identity here; the result is used as the rotation of scan frames and, negated, of taken
     * pictures.
     */
    protected float adjustDegree(float degree) {
        Logger.print("changeDegree() " + degree);
        return degree;
    }

    /**
     * Converts an NV21 preview frame to a bitmap, turns it upright, optionally crops it to the
     * frame size and runs recognizeWithJudge. It returns the parsed info, or null when conversion
     * or recognition fails.
     */
    protected final CardTypes decodeFrame(byte[] data, int w, int h, int degree) {
        Logger.print("decodeByScan() w:" + w + " h:" + h + " r:" + degree);
        takeBitmap = nv21ToBitmap(data, w, h);

        if (takeBitmap == null) {
            Logger.print("takeBitamp is null");
            onDecodeException(IdCardScanConfig.CaptureMode.SCAN, new Exception("bitmap is null"));
            return null;
        }
        int bitmapWidth = takeBitmap.getWidth();
        int bitmapHeight = takeBitmap.getHeight();

        // In landscape, a wide frame uses the sensor orientation, and a tall frame uses the
        // display orientation minus 90. In portrait, the display orientation is used. For example,
        // in portrait with display orientation 90, a 1280x720 frame is rotated 90 into 720x1280.
        int mDegree = 0;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bitmapWidth > bitmapHeight) {
                Logger.print("Landscape and w > h");
                mDegree = cameraView.getCameraViewImpl().getSensorOrientation();
            } else {
                Logger.print("Landscape and w <= h");
                mDegree = cameraView.getCameraViewImpl().getDisplayOrientation() - 90;
            }
        } else {
            Logger.print("Portrait");
            mDegree = cameraView.getCameraViewImpl().getDisplayOrientation();
        }
        float rotation = adjustDegree(mDegree);

        Matrix mtx = new Matrix();
        mtx.postRotate(rotation);
        if (shouldMirror()) mtx.postScale(-1, 1);

        // A new bitmap is built only when there is a rotation or a mirror to apply.
        if (rotation != 0 || shouldMirror()) {
            try {
                Logger.print("Bitmap.createBitmap() degree !=0 or needMirror()");
                takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0, bitmapWidth, bitmapHeight, mtx, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Logger.print("Bitmap.createBitmap() " + e.getMessage());
                onDecodeException(IdCardScanConfig.CaptureMode.SCAN, e);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.print("Bitmap.createBitmap() " + e.getMessage());
                onDecodeException(IdCardScanConfig.CaptureMode.SCAN, e);
                return null;
            }
        }

        Logger.printDebug("frameBitmap size2:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());

        CardTypes info = null;
        PreviewFrame frame = null;
        try {

            // false asks for the preview-based frame; decodePicture passes true.
            frame = cameraView.computeFrameRect(false);

            if (frame != null && cameraView.getFinderView() != null) {
                cameraView.getFinderView().setScanRectInPhoto(frame.getFrameRect());
            }

            // Crops from the top-left to the frame size. For example, a 1280x720 frame size on a
            // 720x1280 bitmap throws, and the retry crops 720x1280 and rotates it 90 degrees to
            // 1280x720.
            if (engineConfig.isMakeMeasureSpec()) {
                try {
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0,
                            frame.getSize().getWidth(),
                            frame.getSize().getHeight());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Logger.printWarning("isMakeMeasureSpec() " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.printWarning("isMakeMeasureSpec() " + e.getMessage());

                    // retry with the frame rotated by 90 degrees
                    Matrix quarterTurn = new Matrix();
                    quarterTurn.postRotate(90);
                    takeBitmap = Bitmap.createBitmap(takeBitmap, 0, 0,
                            frame.getSize().getHeight(),
                            frame.getSize().getWidth(),
                            quarterTurn, false);

                }
            }

            Logger.printDebug("decodeBitmap size:" + takeBitmap.getWidth() + "x" + takeBitmap.getHeight());

            // Debug aid that draws the part of the image under the frame rectangle on the finder
            // view; failures here are only logged.
            if (engineConfig.isShowDecodeBitmap()) {
                Bitmap fragment;
                try {
                    Rect rect = frame.getFrameRect();
                    Logger.print("rect:" + rect.toString());
                    fragment = Bitmap.createBitmap(takeBitmap, rect.left, rect.top, rect.width(), rect.height());
                    Logger.printDebug("decodeBitmap fragment size:" + fragment.getWidth() + "x" + fragment.getHeight());
                    cameraView.getFinderView().setPreOrPicSize("Pre:" + cameraView.getPreviewSize() + "  Pic:" + cameraView.getPictureSize());
                    cameraView.getFinderView().setDecodeBitmap(fragment);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Logger.print("BuidlConfig.DEBUG " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.print("BuidlConfig.DEBUG " + e.getMessage());
                }
            }

            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());

            // A fresh engine is built by the factory for each frame. The scan path uses
            // recognizeWithJudge, and the take path uses recognize.
            RecognitionEngine recognitionEngine = new EngineFactory().createEngine(engineId);
            Logger.print("decodeByBitmap() start");
            ScanResult result = recognitionEngine.recognizeWithJudge(
                    preprocessBitmap(takeBitmap),
                    frame.getFrameRect(),
                    cameraView.getFinderView(),
                    this,
                    ocrEngine,
                    engineConfig);
            Logger.print("decodeByBitmap() end");
            // A result replaces the static bitmaps with the engine's full and head images. A null
            // result falls through to return null, which counts as a failure.
            if (result != null) {
                takeBitmap = result.getFullImage();
                smallBitmap = result.getHeadImage();
                info = result.getInfo();
                return info;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.print("decodeByScan() " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.SCAN, e);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.print("decodeByScan() " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.SCAN, new Exception("decodeByScan OutOfMemoryError"));
        }

        return null;
    }

    /**
     * The mirror of handleScanFrame for captures: pictures are ignored unless TAKE mode is on.
     * decoding is always released afterwards, either directly or in the posted mode switch.
     */
    protected final synchronized void handleTakenPicture(Bitmap bitmap, int degree) {

        Logger.print("decodeByTakeOnCallback() " + degree);

        if (takeEnabled.get() != true) return;
        if (decoding.get() == true) return;
        decoding.set(true);

        if (CameraActivity.takeBitmap != null
                && !CameraActivity.takeBitmap.isRecycled()) {
            CameraActivity.takeBitmap.recycle();
            CameraActivity.takeBitmap = null;
        }

        if (CameraActivity.smallBitmap != null
                && !CameraActivity.smallBitmap.isRecycled()) {
            CameraActivity.smallBitmap.recycle();
            CameraActivity.smallBitmap = null;
        }

        Logger.print("decodeByTake start");

        CardTypes info = decodePicture(bitmap, degree);

        Logger.print("decodeByTake end");
        if (info != null) {
            // Return values are not used here, because both TAKE outcomes finish the screen.
            handleDecodeSuccess(IdCardScanConfig.CaptureMode.TAKE, info);
        } else {
            handleDecodeFail(IdCardScanConfig.CaptureMode.TAKE);
        }

        if (modePreparing.get()) {
            cameraView.post(new Runnable() {
                @Override
                public void run() {
                    switchCaptureMode();
                    if (progressDialog != null) progressDialog.dismiss();
                    modePreparing.set(false);
                    decoding.set(false);
                }
            });
        } else {
            decoding.set(false);
        }

    }

    /**
     * The name is relative to the app's private files directory and matches the names written by
     * saveBitmapToData.
     */
    public static Bitmap loadBitmapFromFile(Context context, String takeBitmapPath) {

        FileInputStream fis = null;
        try {
            fis = context.openFileInput(takeBitmapPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        }
        BufferedInputStream bis = new BufferedInputStream(fis);
        // decodeStream yields null when the content cannot be decoded as an image.
        Bitmap bitmap = BitmapFactory.decodeStream(bis);
        try {
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
        return bitmap;
    }

    /**
     * Sets the finder rectangle as screen percentages. The height is given as a percentage of the
     * width, with defaults of 85 by 63 in portrait and 66 by 63 in landscape. TIDJSZCARD,
     * TIDXSZCARD and TIDBIZLIC use a landscape width two points wider, and TIDLPR uses its own
     * centre and sizes.
     */
    protected FinderView configureRect(FinderView finderView) {

        int mPortraitW = 85;
        int mPortraitH = 63;
        int mLandscapeW = 66;
        int mLandscapeH = 63;

        // narrower landscape frame on screens wider than 16:9
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Point point = getScreenResolution(this);
            int w = Math.max(point.x, point.y);
            int h = Math.min(point.x, point.y);
            float scale = (float) w / h;
            if (scale > 1.78f) {
                mLandscapeW = 60;
            }
        }

        if (engineId == TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(60);
            finderView.setRectPortraitWidthPercent(60);
            finderView.setRectPortraitHeightPercentByWidth(55);

            finderView.setRectLandscapeWidthPercent(35);
            finderView.setRectLandscapeHeightPercentByWidth(55);
        } else if (engineId == TengineID.TIDJSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(mLandscapeW + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (engineId == TengineID.TIDXSZCARD) {
            finderView.setRectPortraitWidthPercent(85);
            finderView.setRectPortraitHeightPercentByWidth(67);
            finderView.setRectLandscapeWidthPercent(mLandscapeW + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else if (engineId == TengineID.TIDBIZLIC) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);

            finderView.setRectPortraitWidthPercent(85);
            // A height of 130% of the width makes this frame taller than it is wide in portrait.
            finderView.setRectPortraitHeightPercentByWidth(130);

            finderView.setRectLandscapeWidthPercent(mLandscapeW + 2);
            finderView.setRectLandscapeHeightPercentByWidth(67);
        } else {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(45);

            finderView.setRectPortraitWidthPercent(mPortraitW);
            finderView.setRectPortraitHeightPercentByWidth(mPortraitH);

            finderView.setRectLandscapeWidthPercent(mLandscapeW);
            finderView.setRectLandscapeHeightPercentByWidth(mLandscapeH);
        }

        // Landscape recentres every engine except TIDLPR, overriding the centres set above.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && engineId != TengineID.TIDLPR) {
            finderView.setRectCenterXPercent(50);
            finderView.setRectCenterYPercent(50);
        }

        return finderView;


    }

    /**
     * Turns a captured picture upright, crops it to the frame size, optionally crops it to the
     * finder rectangle and runs recognize. It returns the info, or null on a null picture or any
     * failure.
     */
    protected final CardTypes decodePicture(Bitmap orginalBitmap, int degree) {
        Logger.print("decodeByTake()");

        if (orginalBitmap == null) {
            Logger.print("bitmap is null");
            return null;
        }

        float rotation = adjustDegree(degree);

        int bitmapWidth = orginalBitmap.getWidth();
        int bitmapHeight = orginalBitmap.getHeight();

        Bitmap frameBitmap = orginalBitmap;
        Matrix mtx = new Matrix();
        // The angle is negated here, whereas decodeFrame rotates by the positive angle.
        mtx.postRotate(-rotation);
        if (shouldMirror()) mtx.postScale(-1, 1);
        if (rotation != 0 || shouldMirror()) {
            Logger.print("degree != 0 or needMirror()");
            try {
                frameBitmap = Bitmap.createBitmap(orginalBitmap, 0, 0, bitmapWidth, bitmapHeight, mtx, false);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Logger.print("decodeByTake() " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Logger.print("decodeByTake() " + e.getMessage());
                onDecodeException(IdCardScanConfig.CaptureMode.TAKE, e);
                return null;
            }
        }

        Logger.printDebug("frameBitmap size2:" + frameBitmap.getWidth() + "x" + frameBitmap.getHeight());

        CardTypes info = null;
        Bitmap decodeBitmap = frameBitmap;
        PreviewFrame frame = null;
        try {
            frame = cameraView.computeFrameRect(true);
            try {
                // a portrait bitmap for a landscape frame is turned back by 90 degrees
                float bitmapAskpectRatio = ((float) frameBitmap.getWidth()) / frameBitmap.getHeight();
                float frameAskpectRatio = ((float) frame.getSize().getWidth()) / frame.getSize().getHeight();
                if (bitmapAskpectRatio < 1 && frameAskpectRatio >= 1 &&
                        this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Matrix quarterTurn = new Matrix();
                    quarterTurn.postRotate(-90);
                    decodeBitmap = Bitmap.createBitmap(frameBitmap, 0, 0,
                            frame.getSize().getHeight(),
                            frame.getSize().getWidth(),
                            quarterTurn, false);
                } else {
                    decodeBitmap = Bitmap.createBitmap(frameBitmap, 0, 0,
                            frame.getSize().getWidth(),
                            frame.getSize().getHeight());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Logger.print("decodeByTake() " + e.getMessage());
                decodeBitmap = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Logger.print("decodeByTake() " + e.getMessage());

                Matrix quarterTurn = new Matrix();
                quarterTurn.postRotate(90);
                decodeBitmap = Bitmap.createBitmap(frameBitmap, 0, 0,
                        frame.getSize().getHeight(),
                        frame.getSize().getWidth(),
                        quarterTurn, false);
            }

            Logger.printDebug("decodeBitmap size:" + decodeBitmap.getWidth() + "x" + decodeBitmap.getHeight());
            // For TIDCARD2 the crop to the rectangle is skipped when the full image is requested;
            // other engines crop whenever cropToRect is set.
            if (TengineID.TIDCARD2 == engineId) {
                if (this.engineConfig.isCropToRect() && !this.engineConfig.isFullImage()) {
                    Rect rect = frame.getFrameRect();
                    decodeBitmap = Bitmap.createBitmap(decodeBitmap, rect.left, rect.top, rect.width(), rect.height());
                    Logger.printDebug("decodeBitmap fragment size:" + decodeBitmap.getWidth() + "x" + decodeBitmap.getHeight());
                }
            } else {
                if (engineConfig.isCropToRect()) {
                    Rect rect = frame.getFrameRect();
                    decodeBitmap = Bitmap.createBitmap(decodeBitmap, rect.left, rect.top, rect.width(), rect.height());
                    Logger.printDebug("decodeBitmap fragment size:" + decodeBitmap.getWidth() + "x" + decodeBitmap.getHeight());
                }
            }
            // Here the debug view shows the whole bitmap that is sent to the engine, not a
            // separate fragment.
            if (engineConfig.isShowDecodeBitmap()) {
                cameraView.getFinderView().setPreOrPicSize("Pre:" + cameraView.getPreviewSize() + "  Pic:" + cameraView.getPictureSize());
                cameraView.getFinderView().setDecodeBitmap(decodeBitmap);
            }

            cameraView.getFinderView().setScanPhotoSize(cameraView.getPreviewSize());
            cameraView.getFinderView().setTakePhotoSize(cameraView.getPictureSize());

            RecognitionEngine recognitionEngine = new EngineFactory().createEngine(engineId);
            Logger.print("decodeByPicture() start");
            ScanResult result = recognitionEngine.recognize(
                    preprocessBitmap(decodeBitmap),
                    frame.getFrameRect(),
                    cameraView.getFinderView(),
                    this,
                    ocrEngine,
                    engineConfig);
            Logger.print("decodeByPicture() end");
            if (result != null) {
                takeBitmap = result.getFullImage();
                smallBitmap = result.getHeadImage();
                info = result.getInfo();
                return info;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.print("decodeByTake() " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.TAKE, e);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.print("decodeByTake() " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.TAKE, new Exception("decodeByTake OutOfMemoryError"));
        }

        return null;
    }

    /**
     * Hook for both modes; this base version only logs a warning.
     */
    protected void onDecodeException(IdCardScanConfig.CaptureMode captureMode, Throwable e) {
        Logger.printWarning("decodeException()");
    }

    /**
     * Only TAKE failures are final. They save the images if configured, dismiss the dialog, close
     * the screen without setting a result here, and return true. SCAN failures return false with
     * no other effect, so scanning continues.
     */
    protected boolean handleDecodeFail(IdCardScanConfig.CaptureMode captureMode) {
        Logger.print("decodeFail()");
        if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {

            if (engineConfig != null) {
                if (engineConfig.isSaveImages()) {
                    if (takeBitmap != null)
                        saveBitmapToData(this, takeBitmap, "takeBitmap", SaveFormat.png, 100);
                    if (smallBitmap != null)
                        saveBitmapToData(this, smallBitmap, "smallBitmap", SaveFormat.png, 100);
                }
            }

            if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            finish();
            return true;
        }

        return false;
    }

    /**
     * Writes the info into the launching intent under "info" with the config's result code,
     * optionally saves the images as takeBitmap.png and smallBitmap.png, notifies the UI helper
     * and finishes. It returns true in every case, which keeps scan decoding blocked.
     */
    protected boolean handleDecodeSuccess(IdCardScanConfig.CaptureMode captureMode, CardTypes info) {
        Logger.print("decodeSuccess()");

        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        intent.putExtras(bundle);
        setResult(engineConfig.getResultCode(), intent);

        if (engineConfig != null) {
            if (engineConfig.isSaveImages()) {
                if (takeBitmap != null)
                    saveBitmapToData(this, takeBitmap, "takeBitmap", SaveFormat.png, 100);
                if (smallBitmap != null)
                    saveBitmapToData(this, smallBitmap, "smallBitmap", SaveFormat.png, 100);
            }
        }

        uiHelper.onSuccess();

        if (captureMode == IdCardScanConfig.CaptureMode.TAKE) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        finish();
        return true;
    }

    /**
     * The name must include the extension, for example "takeBitmap.png". It returns true when the
     * file is gone afterwards, when it never existed, or when a SecurityException occurs. It
     * returns false only for null arguments or a failed delete.
     */
    public static boolean deleteSavedFile(Context context, String savedFileName) {
        if (context == null || savedFileName == null) {
            return false;
        }

        File file = new File(context.getFilesDir(), savedFileName);
        if (file.exists()) {
            try {
                if (file.delete()) {
                    return true;
                } else {
                    return false;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The screen closes only when the user confirms the dialog.
     */
    public void showCameraErrorAndExit(Exception e, String msg) {
        Logger.print("displayFrameworkBugMessageAndExit()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("相机出现异常，请重新尝试一下：" + msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    /**
     * Reads the real display size through reflection, so system bars are counted. If the call
     * fails, the point stays at 0,0.
     */
    public Point getScreenResolution(Context context) {
        Logger.print("getScreenResolution()");

        Point screenResolution = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // real metrics include the system bars
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            screenResolution.x = displayMetrics.widthPixels;
            screenResolution.y = displayMetrics.heightPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return screenResolution;
    }

    private void notifyMediaScanner(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        sendBroadcast(intent);
    }

    /**
     * Compresses the NV21 frame to an in-memory JPEG at quality 70 and decodes it as RGB_565,
     * which uses 2 bytes per pixel, for example about 1.8 MB for 1280x720. The result is also
     * stored in takeBitmap. Any failure is reported and gives null.
     */
    protected Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, width, height), 70, stream);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = false;
            takeBitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), options);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.print("nv21ToBitmap() YuvImage " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.SCAN, e);
            takeBitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.print("nv21ToBitmap() YuvImage " + e.getMessage());
            onDecodeException(IdCardScanConfig.CaptureMode.SCAN, new Exception("nv21ToBitmap OutOfMemoryError"));
            takeBitmap = null;
        }
        return takeBitmap;
    }

    /**
     * Lets scanning resume timeMs milliseconds later by clearing decoding on the view's thread.
     */
    protected void restartDelayed(long timeMs) {
        Logger.print("restartDelayMS()");
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraActivity.this.decoding.set(false);
            }
        }, timeMs);
    }

    /**
     * Writes the bitmap to the app's private files directory as the name plus "." plus the format.
     * Quality is clamped to 1..100, so 150 becomes 100 and 0 becomes 1, although PNG output is
     * lossless. It returns false when any step throws.
     */
    public static boolean saveBitmapToData(
            Context context,
            Bitmap bitmap, String savedFileName,
            SaveFormat format, int quality) {

        Logger.print("saveBitmapToData()");
        if (quality > 100) {
            quality = 100;
        } else if (quality < 1) {
            quality = 1;
        }
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(savedFileName + "." + format.toString(), Context.MODE_PRIVATE);
            if (format == SaveFormat.png) {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
            }
            if (fos != null) {
                fos.flush();
                fos.close();
            }
            return true;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Logger.printError(e.getMessage());
            } else {
                e.printStackTrace();
            }
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Engines not listed here keep the finder view's own tip text.
     */
    protected FinderView configureTipText(FinderView finderView) {
        if (engineId == TengineID.TIDLPR) {
            finderView.setTipText("将车牌放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDBANK) {
            finderView.setTipText("将银行卡放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDCARD2) {
            finderView.setTipText("将身份证放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDXSZCARD) {
            finderView.setTipText("将行驶证放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDJSZCARD) {
            finderView.setTipText("将驾驶证放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDTICKET) {
            finderView.setTipText("将火车票放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDSSCCARD) {
            finderView.setTipText("将社保卡放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDPASSPORT) {
            finderView.setTipText("将护照放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDBIZLIC) {
            finderView.setTipText("将营业执照放入框内，并对齐边缘");
        } else if (engineId == TengineID.TIDEEPHK) {
            finderView.setTipText("将港澳通行证放入框内，并对齐边缘");
        }
        return finderView;
    }


}
