package cn.org.bjca.signet.unify.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import cn.org.bjca.unifysdk.signet.SignetApi;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.SignetStore;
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

    /** The showing dialog holding a view with id, once there is one. */
    protected Dialog dialogWith(int id) {
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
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

    /**
     * Answers the Signet SDK's activation page in front: the SMS code the server sent to mobile,
     * and the PIN twice when the page asks for one.
     */
    protected void activateSignet(String mobile, String pin) throws Exception {
        host.await(() -> host.front() != null && host.front().findViewById(cn.org.bjca.signet.R.id.et_otp) != null);
        Activity page = host.front();
        ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_otp)).setText(server.server().signet.lastSms(mobile));
        if (page.findViewById(cn.org.bjca.signet.R.id.ll_layout_pin).getVisibility() == View.VISIBLE) {
            ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_pswd)).setText(pin);
            ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_pswd2)).setText(pin);
        }
        AppHost.throttlesPassed();
        page.findViewById(cn.org.bjca.signet.R.id.btn_submit).performClick();
        host.idle();
    }

    /** A Signet user with a certificate on this phone, enrolled by activation code with PIN. */
    protected SignetStore.User signetUser(String name, String mobile, String idCard) throws Exception {
        SignetStore.User user = server.server().signet.addUser("AC" + System.nanoTime(), name, mobile, idCard, "SF", null);
        String[] msspId = new String[1];
        SignetApi.getInstance(host.front()).reqCert(host.front(),
                "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + user.authCode + "\"}", null,
                result -> msspId[0] = result.getMsspID());
        host.idle();
        activateSignet(mobile, PIN);
        host.await(() -> msspId[0] != null);
        return user;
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
