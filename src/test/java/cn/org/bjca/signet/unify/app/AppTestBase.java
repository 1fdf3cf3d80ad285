package cn.org.bjca.signet.unify.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.livecheckplugin.LiveCheckTest;
import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.ui.LiveCheckActivity;
import cn.org.bjca.livecheckplugin.ui.LiveViewTags;
import cn.org.bjca.livecheckplugin.widget.StepViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.StubServerRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * App-level tests: the manifest's Application, the stand-in server (COSS on 7676, Signet on 8443),
 * and the app started as on a device (splash, then /rootPage) by the host. send plays an event of
 * the Flutter side; reply waits for the app's answer on a channel. A front camera and its
 * permission are there for the live check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String COSS_URL = "https://coss.server.example:7676";
    protected static final String PIN = "147258";

    @Rule
    public StubServerRule server = new StubServerRule(7676, 8443);

    protected AppHost host;
    private int sentMark;

    @Before
    public void startApp() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost.freshProcess();
        host = new AppHost();
        host.launch();
    }

    /** The Flutter side sends the JSON arguments on channel, as a user's tap a second after the last. */
    protected void send(String channel, String json) throws Exception {
        sentMark = host.flutter.flutterInbox().size();
        host.event(channel, AppHost.args(json));
    }

    /** The first event the app sent on channel since the last send, once there is one. */
    protected Map<Object, Object> reply(String channel) {
        Map<Object, Object>[] found = new Map[1];
        host.await(() -> {
            for (int i = sentMark; i < host.flutter.flutterInbox().size() && found[0] == null; i++) {
                if (host.flutter.flutterInbox().get(i).getKey().equals(channel)) {
                    found[0] = host.flutter.flutterInbox().get(i).getValue();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The latest showing dialog holding a view with id, once there is one. */
    protected Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        host.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the app's loading dialog is gone: the request it stood for has been answered. */
    protected void awaitAnswer() {
        host.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Types the PIN into the COSS SDK's PIN entry and confirms; null cancels it. */
    protected void answerPin(String pin) {
        AlertDialog dialog = (AlertDialog) dialogWith(cn.org.bjca.signet.R.id.coss_et_pin);
        if (pin == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) dialog.findViewById(cn.org.bjca.signet.R.id.coss_et_pin)).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        host.idle();
    }

    /** The live check's camera: a face, then the action its step page asks for. */
    protected void passLiveCheck() {
        CameraPreview preview = liveCheckCamera();
        preview.onPreviewFrame(LiveCheckTest.face(0, true, false), null);
        StepViewPager pager = host.front().getWindow().getDecorView().findViewWithTag(LiveViewTags.VIEW_PAGER_TAG);
        String tip = ((TextView) pager.getChildAt(1).findViewWithTag(LiveViewTags.FACE_STEP_TIP_TAG)).getText().toString();
        preview.onPreviewFrame(LiveCheckTest.face(0, true, false), null);
        preview.onPreviewFrame(tip.equals("请眨眨眼") ? LiveCheckTest.face(0, false, false)
                : tip.equals("请张张嘴") ? LiveCheckTest.face(0, true, true) : LiveCheckTest.face(45, true, false), null);
        host.idle();
    }

    /** The camera view of the live check, once its screen is in front. */
    protected CameraPreview liveCheckCamera() {
        host.await(() -> host.front() instanceof LiveCheckActivity);
        View root = host.front().getWindow().getDecorView();
        return root.findViewWithTag(LiveViewTags.PREVIEW_TAG);
    }
}
