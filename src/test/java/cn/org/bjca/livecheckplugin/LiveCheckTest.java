/*
 * Runs the live-check plugin on synthetic NV21 frames. Each test registers a front camera and
 * grants the camera permission, then starts the check from a plain activity. It builds
 * LiveCheckActivity from the intent that activity started and feeds frames into the CameraPreview
 * found by its tag. Results come back either through the plugin callback into result, or through
 * the FaceID API's Handler message into faceIdResult. doAskedAction reads the tip on the step page
 * to choose which frame acts out the request.
 */
package cn.org.bjca.livecheckplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.TextView;

import cn.org.bjca.faceidlivecheck.LiveCheckResult;
import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.ui.LiveCheckActivity;
import cn.org.bjca.livecheckplugin.ui.LiveViewTags;
import cn.org.bjca.livecheckplugin.widget.StepViewPager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveCheckTest {

    /** The preview size the camera takes on the test screen. */
    private static final int W = 320;
    /**
     * A frame's plane sizes, the face centre and all feature positions below are computed from
     * these two values.
     */
    private static final int H = 240;

    /**
     * Stays null until the plugin calls back; the timeout test relies on that.
     */
    private JSONObject result;
    private LiveCheckResult faceIdResult;
    private LiveCheckActivity live;

    @Before
    public void setUp() {
        frontCamera();
    }

    /** A front camera, and the camera permission granted, as the live check needs. */
    public static void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Front-facing with a 270-degree sensor orientation, registered as camera id 0.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** An NV21 frame: a bright face shifted by dx, dark eyes when open, a dark mouth, wide when open. */
    public static byte[] face(int dx, boolean eyesOpen, boolean mouthOpen) {
        // NV21 holds W*H luma bytes followed by half as many interleaved chroma bytes: 76800 +
        // 38400 = 115200.
        byte[] frame = new byte[W * H * 3 / 2];
        // Chroma 128 is neutral, so the frame is grey and only the luma written below shapes the
        // face.
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        int cx = W / 2 + dx;
        int cy = H / 2;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // An ellipse 60 px in half-width and 80 px in half-height around (cx, cy) counts
                // as skin.
                boolean skin = Math.pow((x - cx) / 60.0, 2) + Math.pow((y - cy) / 80.0, 2) <= 1;
                // Two eye patches, 15 rows tall and 20 px wide, lying 15 to 34 px either side of
                // the centre. Closed eyes simply leave skin there.
                boolean eye = eyesOpen && y >= cy - 35 && y < cy - 20 && Math.abs(x - cx) >= 15 && Math.abs(x - cx) < 35;
                // The mouth is 39 px wide and starts 30 rows below the centre. It is 15 rows tall
                // when open and 2 rows when shut.
                boolean mouth = y >= cy + 30 && y < cy + (mouthOpen ? 45 : 32) && Math.abs(x - cx) < 20;
                // Luma 200 for skin and 20 for the background, the eyes and the mouth.
                frame[y * W + x] = (byte) (skin && !eye && !mouth ? 200 : 20);
            }
        }
        return frame;
    }

    private void start(Activity caller) {
        // Uses the intent that the caller's shadow recorded as its next started activity, so the
        // check runs with the extras the plugin put in it.
        live = Robolectric.buildActivity(LiveCheckActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private void startPlugin() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback stores the JSON answer into result.
        LivePluginInstance.getInstance().startLiveCheck(caller, 1, r -> result = r);
        start(caller);
    }

    private void frame(byte[] nv21) {
        CameraPreview preview = live.getWindow().getDecorView().findViewWithTag(LiveViewTags.PREVIEW_TAG);
        // No Camera object is passed; the preview is handed the bytes alone.
        preview.onPreviewFrame(nv21, null);
    }

    /** Shows a face to the live check screen's camera, then plays the action its step page asks for. */
    public static void doAskedAction(Activity screen) {
        CameraPreview preview = screen.getWindow().getDecorView().findViewWithTag(LiveViewTags.PREVIEW_TAG);
        // The first face frame moves the pager from page 0 to the action page (see the timeout
        // test).
        preview.onPreviewFrame(face(0, true, false), null);
        StepViewPager pager = screen.getWindow().getDecorView().findViewWithTag(LiveViewTags.VIEW_PAGER_TAG);
        // The tip on pager child 1 says which action is wanted. Any tip other than the blink and
        // open-mouth prompts is answered with the face shifted 45 px sideways.
        String tip = ((TextView) pager.getChildAt(1).findViewWithTag(LiveViewTags.FACE_STEP_TIP_TAG)).getText().toString();
        // A steady face on the action page comes before the action frame.
        preview.onPreviewFrame(face(0, true, false), null);
        preview.onPreviewFrame(tip.equals("请眨眨眼") ? face(0, false, false) : tip.equals("请张张嘴") ? face(0, true, true) : face(45, true, false), null);
    }

    @Test
    public void faceAndActionGiveTheFacePicture() throws Exception {
        startPlugin();
        doAskedAction(live);
        assertEquals("0", result.getString("errCode"));
        // On success hackFaceInfo is Base64 text whose bytes BitmapFactory can decode as an image.
        byte[] jpeg = Base64.decode(result.getString("hackFaceInfo"), Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        assertTrue(live.isFinishing());
    }

    @Test
    public void stepsWaitForAFaceAndTheActionInTime() throws Exception {
        startPlugin();
        StepViewPager pager = live.getWindow().getDecorView().findViewWithTag(LiveViewTags.VIEW_PAGER_TAG);
        // All-zero luma has no bright ellipse, so no face is seen and the pager stays on page 0.
        frame(new byte[W * H * 3 / 2]);
        assertEquals(0, pager.getDisplayedChild());
        frame(face(0, true, false));
        assertEquals(1, pager.getDisplayedChild());
        frame(face(0, true, false));
        // After 7 s with no action there is still no answer; 2 s more brings errCode "-1". So the
        // limit lies between 7 and 9 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("-1", result.getString("errCode"));
    }

    @Test
    public void cancelAndMissingCameraAnswerTheirCodes() throws Exception {
        startPlugin();
        // Back gives "-2".
        live.getWindow().getDecorView().findViewWithTag(LiveViewTags.BACK_TAG).performClick();
        assertEquals("-2", result.getString("errCode"));

        startPlugin();
        // A denied camera permission answers with its own message.
        live.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有相机权限", result.getString("errMsg"));

        // The permission is still granted, but with no camera registered the open fails and the
        // answer is "-1".
        ShadowCamera.clearCameraInfo();
        startPlugin();
        assertEquals("-1", result.getString("errCode"));
        assertEquals("相机打开失败", result.getString("errMsg"));
    }

    /** As SignetCoreApiActivity.startLiveCheck loads the FaceID check by reflection. */
    private void startFaceId(String requestNo) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The class is loaded by name and its non-public startLiveCheckInvoke is opened with
        // setAccessible.
        Object api = Class.forName("cn.org.bjca.faceidlivecheck.LiveCheckApi").newInstance();
        Method m = api.getClass().getDeclaredMethod("startLiveCheckInvoke", Context.class, String.class, Handler.class);
        m.setAccessible(true);
        // The Handler is bound to the main looper, so faceIdResult is set only once the looper
        // idles.
        m.invoke(api, caller, requestNo, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                faceIdResult = (LiveCheckResult) msg.obj;
            }
        });
        start(caller);
    }

    @Test
    public void faceIdCheckRunsThePluginAndAnswersItsCodes() throws Exception {
        startFaceId("REQ-1");
        doAskedAction(live);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", faceIdResult.getErrCode());

        startFaceId("REQ-2");
        // Finishing the screen without any action gives the FaceID error code "2".
        live.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", faceIdResult.getErrCode());
    }
}
