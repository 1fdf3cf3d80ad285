/*
 * Camera screen that finds QR codes with OpenCV's WeChatQRCode detector and hands the first
 * decoded text to the static callBack. On resume it initialises OpenCV; once the library is ready,
 * the camera view is enabled and the detector is built on a worker thread. Each camera frame is
 * rotated and searched, and a hit beeps and vibrates once and posts a QrResultBean. Cancel, the
 * back key and gallery picks go through the same sendResult path, whose main-thread handler calls
 * callBack once, clears it and finishes the activity.
 */
package cn.org.bjca.signet.component.qr.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.org.bjca.signet.component.qr.R;
import cn.org.bjca.signet.component.qr.util.QrGalleryHelper;
import cn.org.bjca.signet.component.qr.util.QrStringUtils;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.component.qr.consts.QrConst;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraActivity;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.wechat_qrcode.WeChatQRCode;

public class QRScanActivity extends CameraActivity implements QrConst, ActivityCompat.OnRequestPermissionsResultCallback, CameraBridgeViewBase.CvCameraViewListener2 {

    private static final float BEEP_VOLUME = 0.10f;
    private static final String TAG = "opencv";
    private static final long VIBRATE_DURATION_MS = 200L;
    private TextView cancelButton;
    private JavaCameraView cameraView;
    /**
     * Set from outside before this screen starts; the result handler calls it once and then clears
     * it.
     */
    public static QrBaseCallBack callBack;

    private TextView galleryButton;

    private MediaPlayer mediaPlayer;

    private boolean playBeep;
    /**
     * Written by the loader thread and read by the camera thread and the gallery path. It stays
     * null until loading finishes, and until then frames are not decoded.
     */
    private WeChatQRCode qrDetector = null;
    private LinearLayout titleLayout;
    private boolean vibrate;

    private TextView tipsView;

    /**
     * Only gates the beep and vibration. It is never reset, so the feedback plays at most once per
     * activity instance.
     */
    private boolean resultFound = false;

    /**
     * Created on the main thread, so results posted from the camera thread run here on the main
     * thread. A message with what 1 calls callBack only while it is still set, which keeps repeat
     * frames from calling it again. Every such message finishes the activity unless it is already
     * finishing.
     */
    private Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                if (QRScanActivity.callBack != null && msg.obj != null) {
                    QRScanActivity.callBack.onQrResult((QrResultBean) msg.obj);
                    QRScanActivity.callBack = null;
                }

                if(!QRScanActivity.this.isFinishing()) {
                    QRScanActivity.this.finish();
                }
            }
        }
    };

    private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // Status 0 is the loader's success value; any other status is left to the base class.
            if (status != 0) {
                super.onManagerConnected(status);
                return;
            }
            // The view is enabled before the detector exists, so early frames run with a null
            // detector and decode nothing.
            cameraView.enableView();
            loadQrDetector();
        }
    };

    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 (detector ready) shows the title bar; what 1 from a failed load is
            // ignored here.
            if (msg.what == 0){
                QRScanActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    private void startScanLineAnimation() {
        ImageView scanLine = findViewById(R.id.scan_line);

        // X stays fixed while Y runs from the top to 90% of the parent's height, restarting every
        // 2500 ms at constant speed.
        TranslateAnimation scanLineAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE,
                0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        scanLineAnimation.setDuration(2500);
        scanLineAnimation.setRepeatCount(Animation.INFINITE);
        scanLineAnimation.setRepeatMode(Animation.RESTART);
        scanLineAnimation.setInterpolator(new LinearInterpolator());

        scanLine.setAnimation(scanLineAnimation);
    }

    private void initViews() {
        setContentView(R.layout.bjca_qr_layout);
        cancelButton = findViewById(R.id.bjca_qr_cancel);
        galleryButton = findViewById(R.id.bjca_qr_gallery);
        titleLayout = findViewById(R.id.ll_qr_title);
        tipsView = findViewById(R.id.scan_tips);

        // Optional caption from the launching intent; if it is empty or missing, the layout's
        // default text stays.
        String tips = getIntent().getStringExtra("tips");

        if (!QrStringUtils.isEmpty(tips)){
            tipsView.setText(tips);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QRScanActivity.this.sendResult("0x11000001", "用户取消操作", "");
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null callback, nothing could take the picked image's result, so the
                // picker is not opened.
                if (QRScanActivity.callBack == null){
                    Toast.makeText(QRScanActivity.this, "程序异常，请退出重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                QrGalleryHelper.openGallery(QRScanActivity.this);
            }
        });

        cameraView = findViewById(R.id.javacameraview_surface_view);
        cameraView.setVisibility(CameraBridgeViewBase.VISIBLE);
        cameraView.setCvCameraViewListener(this);

        startScanLineAnimation();
        initBeepSettings();
    }
    
    /**
     * Runs on every resume and tries the bundled library first. Either way, success reaches
     * loaderCallback, which enables the camera and starts a new detector load.
     */
    private void initOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("4.8.0", this, this.loaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            // Called directly with 0 to take the same success path the async loader would report.
            this.loaderCallback.onManagerConnected(0);
        }
    }

    private void playBeepAndVibrate() {
        // mediaPlayer is null when the ringer is not normal or preparing the sound failed.
        if (this.playBeep && this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }
        if (this.vibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION_MS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_GALLERY is handled here. A null image is reported as a user cancel, and
        // only the first decoded string is returned. A detector not loaded yet (a screen made
        // again while the gallery was open gets the result before onResume) is loaded here.
        if (requestCode == REQUEST_CODE_GALLERY){
            Mat matrix = QrGalleryHelper.readSelectedImage(this, data);
            if (matrix != null){
                if (this.qrDetector == null) {
                    this.qrDetector = QrModelLoader.createQrDetector(this);
                }
                List<String> infoList = this.qrDetector.detectAndDecode(matrix);
                if (infoList != null && infoList.size() > 0){
                    sendResult("0x00000000", "成功", infoList.get(0));
                }else {
                    sendResult("0x12200003", "图片识别失败", "");
                }
            }else {
                sendResult("0x11000001", "用户取消操作", "");
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.cameraView != null) {
            this.cameraView.disableView();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed, because true is returned for all codes; only back sends the
        // cancel result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendResult("0x11000001", "用户取消操作", "");
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera while hidden; onResume brings it back through initOpenCV.
        if (this.cameraView != null) {
            this.cameraView.disableView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOpenCV();
    }

    private void initBeepSettings() {
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        this.playBeep = true;
        // Silent or vibrate ringer modes turn the beep off, and then no player is created;
        // vibration stays on regardless.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.playBeep = false;
        }
        initMediaPlayer();
        this.vibrate = true;
    }

    private void initMediaPlayer() {
        if (this.playBeep && this.mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnCompletionListener(this.completionListener);
            // Any failure while loading or preparing the sound frees the player and leaves it
            // null, so scanning runs without a beep.
            try {
                this.mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bjca_qr_beep));
                this.mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                this.mediaPlayer.prepare();
            } catch (IOException e) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            } catch (Exception e) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start plays the sound from its beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private void loadQrDetector() {
        // Runs off the main thread because creating the detector copies the model files and loads
        // them. The outcome goes to uiHandler as 0 for ready or 1 for failure.
        new Thread(new Runnable() {
            @Override
            public void run() {
                QRScanActivity.this.qrDetector = QrModelLoader.createQrDetector(QRScanActivity.this);
                if (QRScanActivity.this.qrDetector != null) {
                    QRScanActivity.this.uiHandler.sendEmptyMessage(0);
                } else {
                    QRScanActivity.this.uiHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    @Override
    protected List<? extends CameraBridgeViewBase> getCameraViewList() {
        return Collections.singletonList(this.cameraView);
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        Log.e(TAG, "onCameraViewStarted: ");
    }

    /**
     * Per-frame working matrices, kept as fields so the rotation matrix and output size are made
     * once and reused.
     */
    List<Mat> frameList = new ArrayList<>();
    Point center = new Point();
    Mat resultMat = null;
    Mat rotatedMat = null;
    Mat rotationMatrix = null;
    Size rotatedSize = null;

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame) {
        this.frameList.clear();
        // Frees the previous frame's rotated buffer, but the field stays non-null, so warpAffine
        // refills it and the setup below runs only once.
        if (rotatedMat != null) rotatedMat.release();
        if (resultMat != null) resultMat.release();
        Mat rgbaFrame = frame.rgba();
        center.x = rgbaFrame.cols() / 2;
        center.y = rgbaFrame.rows() / 2;
        if (rotatedMat == null){
            // A 270-degree turn about the centre at scale 1, computed from the first frame, so
            // later frames are assumed to be the same size. For a 640x480 frame the centre is
            // (320, 240).
            rotationMatrix = Imgproc.getRotationMatrix2D(center, 270.0d, 1.0d);
            rotatedMat = new Mat(rgbaFrame.cols(), rgbaFrame.rows(), rgbaFrame.type());
            // Size takes width then height, so the rotated output has the frame's own width and
            // height.
            rotatedSize = new Size(rgbaFrame.cols(), rgbaFrame.rows());
        }

        Imgproc.warpAffine(rgbaFrame, rotatedMat, rotationMatrix, rotatedSize);

        List<String> infoList = null;
        if (this.qrDetector != null) {
            // Decoding uses the rotated copy, while the unrotated frame is returned for display.
            infoList = this.qrDetector.detectAndDecode(rotatedMat);
        }
        if (infoList != null && infoList.size() > 0) {
            if(!resultFound){
                playBeepAndVibrate();
                resultFound = true;
            }
            // Sent for every frame that decodes, not only the first; the handler delivers only the
            // first to callBack.
            sendResult("0x00000000", "成功", infoList.get(0));
        }
        return rgbaFrame;
    }

    /**
     * Fills a bean of its own for each call and posts it, so a frame decoded on the camera thread
     * and a cancel on the main thread never mix their values.
     */
    private void sendResult(String code, String msg, String qrCode){
        QrResultBean resultBean = new QrResultBean();
        resultBean.setErrCode(code);
        resultBean.setErrMsg(msg);
        resultBean.setQrCode(qrCode);

        Message msgData = new Message();
        msgData.obj = resultBean;
        msgData.what = 1;

        resultHandler.sendMessage(msgData);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

}
