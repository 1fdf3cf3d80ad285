/*
 * Runs one face check on camera frames. onCreate builds the views, picks the actions and opens the
 * camera, first asking for permission when needed. onFrame waits for a face and keeps its picture,
 * then checks the actions one step at a time, with startStep starting the engine's action and a
 * new countdown. Every exit (success, timeout, camera or permission failure, and the user's cancel
 * through finish) goes through answer, which runs once because of the answered flag and stops the
 * countdown and the camera before it reports and closes.
 */
package cn.org.bjca.livecheckplugin.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.bitmap.util.BitmapUtils;
import cn.org.bjca.livecheckplugin.LivePluginInstance;
import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.engine.FaceActionEngine;
import cn.org.bjca.livecheckplugin.widget.StepProgressView;
import cn.org.bjca.livecheckplugin.widget.StepViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live check: once a face is in the frame its picture is kept, then each action asked for
 * must be done within STEP_SECONDS. Answers LivePluginInstance once and closes.
 */
public class LiveCheckActivity extends Activity implements CameraPreview.FrameListener {

    public static final String EXTRA_ACTION_COUNT = "ACTION_COUNT";

    private static final int STEP_SECONDS = 8;
    private static final int REQUEST_CAMERA = 1;

    /**
     * The handler uses the main looper, so countdown ticks run on the UI thread, the same thread
     * as the frame callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FaceActionEngine engine = new FaceActionEngine();
    private final List<Integer> actions = new ArrayList<>();
    private CameraPreview preview;
    private StepViewPager pager;
    private StepProgressView progressView;
    private TextView stepTip;
    /**
     * -1 while waiting for a face; after that, the index of the current action in actions.
     */
    private int step = -1;
    private int secondsLeft;
    private String faceInfo;
    private boolean answered;

    /**
     * Ticks once a second down from STEP_SECONDS, failing the check at 0 and otherwise reposting
     * itself; startStep removes it before posting, so only one chain runs.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            progressView.setProgress(secondsLeft);
            if (secondsLeft <= 0) {
                answer("-1", "动作超时，活体检测失败", "");
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View root = LiveCheckLayouts.buildCameraLayout(this);
        setContentView(root);
        preview = root.findViewWithTag(LiveViewTags.PREVIEW_TAG);
        pager = root.findViewWithTag(LiveViewTags.VIEW_PAGER_TAG);
        progressView = root.findViewWithTag(LiveViewTags.FACE_STEP_PROCESS_TAG);
        pager.addView(LiveCheckLayouts.buildStartLayout(this));
        View stepPage = LiveCheckLayouts.buildStepLayout(this);
        pager.addView(stepPage);
        stepTip = stepPage.findViewWithTag(LiveViewTags.FACE_STEP_TIP_TAG);
        root.findViewWithTag(LiveViewTags.BACK_TAG).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.findViewWithTag(LiveViewTags.SWITCH_CAMERA_TAG).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!preview.switchCamera()) {
                    answer("-1", "相机打开失败", "");
                }
            }
        });

        // Three actions are shuffled and the first count are kept, with the requested count
        // clamped to 1..3: 0 gives one action and 5 gives all three in random order.
        Collections.addAll(actions, FaceActionEngine.ACTION_BLINK, FaceActionEngine.ACTION_OPEN_MOUTH, FaceActionEngine.ACTION_SHAKE_HEAD);
        Collections.shuffle(actions);
        int count = Math.max(1, Math.min(actions.size(), getIntent().getIntExtra(EXTRA_ACTION_COUNT, 1)));
        actions.subList(count, actions.size()).clear();

        preview.setFrameListener(this);
        // The caller may not have asked for the camera first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // An empty result counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                answer("-1", "没有相机权限", "");
            }
        }
    }

    private void openCamera() {
        if (!preview.open()) {
            answer("-1", "相机打开失败", "");
        }
    }

    @Override
    public void onFrame(byte[] nv21, int width, int height) {
        // Nothing more is checked once the result has been sent.
        if (answered) {
            return;
        }
        if (step < 0) {
            // The picture comes from the first frame in which a face is found, before any action,
            // and it is what a success reports.
            if (engine.hasFace(nv21, width, height)) {
                faceInfo = BitmapUtils.bitmapToBase64(preview.toPicture(nv21));
                startStep(0);
            }
        } else if (engine.isActionDone(nv21, width, height, actions.get(step))) {
            if (step + 1 < actions.size()) {
                startStep(step + 1);
            } else {
                answer("0", "活体检测成功", faceInfo);
            }
        }
    }

    private void startStep(int index) {
        step = index;
        engine.startAction();
        // Child 1 is the step page added in onCreate; child 0 is the start page.
        pager.setDisplayedChild(1);
        int action = actions.get(index);
        stepTip.setText(action == FaceActionEngine.ACTION_BLINK ? "请眨眨眼" : action == FaceActionEngine.ACTION_OPEN_MOUTH ? "请张张嘴" : "请左右摇头");
        secondsLeft = STEP_SECONDS;
        progressView.setProgress(secondsLeft);
        handler.removeCallbacks(countdown);
        handler.postDelayed(countdown, 1000);
    }

    /**
     * Closing the screen any other way (back, the cancel text) is the user's cancel.
     */
    @Override
    public void finish() {
        answer("-2", "用户取消", "");
    }

    @Override
    protected void onDestroy() {
        // Repeats answer's cleanup for a destroy that comes without an answer; close does nothing
        // when the camera is already released.
        handler.removeCallbacks(countdown);
        preview.close();
        super.onDestroy();
    }

    private void answer(String errCode, String errMsg, String hackFaceInfo) {
        if (answered) {
            return;
        }
        // The flag is set first, so any later frame, tick or click returns early.
        answered = true;
        handler.removeCallbacks(countdown);
        preview.close();
        LivePluginInstance.getInstance().answer(errCode, errMsg, hackFaceInfo);
        super.finish();
    }
}
