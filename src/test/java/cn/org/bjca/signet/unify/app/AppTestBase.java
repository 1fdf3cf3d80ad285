/*
 * Base for app-level tests: before each test it sets up a front camera, clears static state and
 * launches the app through AppHost, with the rule binding servers on 7676 and 8443. The helpers
 * build on host.await and host.idle in three groups. One plays Flutter events and reads the app's
 * answers; send marks the inbox size so reply looks only at later events. One drives dialogs and
 * SDK pages by view id. One makes server users with certificates through the app's own CossApi or
 * SignetApi, which in turn uses the dialog and page helpers.
 */
package cn.org.bjca.signet.unify.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.org.bjca.livecheckplugin.LiveCheckTest;
import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.ui.LiveCheckActivity;
import cn.org.bjca.livecheckplugin.ui.LiveViewTags;
import cn.org.bjca.signet.component.qr.QrScanTest;
import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.view.TimeSelectNumberPickerDialog;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.ReqCertResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.CossStore;
import stubserver.SignetStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;

/**
 * App-level tests: the manifest's Application, the stand-in server (COSS on 7676, Signet on 8443),
 * and the app started as on a device (splash, then /rootPage) by the host. send plays an event of
 * the Flutter side; reply waits for the app's answer on a channel. A front camera and its
 * permission are there for the live check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The port matches the COSS port the rule binds; APP_ID and COSS_URL together make up SERVICE
     * below.
     */
    protected static final String COSS_URL = "https://coss.server.example:7676";
    protected static final String PIN = "147258";
    protected static final String APP_ID = "COSS_APP";
    protected static final String SIGNET_PIN = "a12345";

    /**
     * As a JUnit rule the servers are started before startApp and stopped after each test.
     */
    @Rule
    public StubServerRule server = new StubServerRule(7676, 8443);

    protected AppHost host;
    /**
     * Inbox size at the last send; reply scans from this index.
     */
    private int sentMark;

    @Before
    public void startApp() throws Exception {
        // The camera is set up before launch so it exists for any live check the test reaches.
        LiveCheckTest.frontCamera();
        AppHost.freshProcess();
        host = new AppHost();
        host.launch();
    }

    /** The Flutter side sends the JSON arguments on channel, as a user's tap a second after the last. */
    protected void send(String channel, String json) throws Exception {
        // Marked before the event is handled, so answers the app sends while handling it count as
        // after this send.
        sentMark = host.flutter.flutterInbox().size();
        host.event(channel, AppHost.args(json));
    }

    /** The first event the app sent on channel since the last send, once there is one. */
    protected Map<Object, Object> reply(String channel) {
        // A one-element array lets the lambda hand out what it found.
        Map<Object, Object>[] found = new Map[1];
        host.await(() -> {
            // Scans from sentMark on each poll and stops at the first match, so a later answer on
            // the same channel is not returned; with no match, await fails after its limit.
            for (int i = sentMark; i < host.flutter.flutterInbox().size() && found[0] == null; i++) {
                if (host.flutter.flutterInbox().get(i).getKey().equals(channel)) {
                    found[0] = host.flutter.flutterInbox().get(i).getValue();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The data member of an event the app sent. */
    protected static Map<?, ?> data(Map<Object, Object> event) {
        return (Map<?, ?>) event.get("data");
    }

    /** The arguments of the latest route opened with page, once there is one. */
    protected Map<String, Object> opened(String page) {
        host.await(() -> host.lastOpened(page) != null);
        return host.lastOpened(page).arguments();
    }

    /** How many events the app sent to Flutter on channel. */
    protected int sentCount(String channel) {
        int count = 0;
        for (Map.Entry<String, Map<Object, Object>> event : host.flutter.flutterInbox()) {
            // Counts over the whole inbox, not only since the last send.
            count += event.getKey().equals(channel) ? 1 : 0;
        }
        return count;
    }

    /** The COSS certificate state the pages stored for user of APP_ID. */
    protected String certState(CossStore.User user) {
        // The key joins CERT_STATE, APP_ID and msspId, e.g. msspId U1 gives CERT_STATECOSS_APPU1.
        return AppShareUtil.getInfo(host.front(), "CERT_STATE" + APP_ID + user.msspId);
    }

    /** The text of the TextView with id in owner (an activity, a dialog or a view). */
    protected static String text(Object owner, int id) {
        // An owner that is neither an Activity nor a Dialog is cast to View, and the found view
        // must be a TextView.
        View view = owner instanceof Activity ? ((Activity) owner).findViewById(id)
                : owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((View) owner).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The message of the app's dialog (UnifyDialog), or "" for another dialog. */
    protected static String message(Dialog dialog) {
        // A null dialog, or one without R.id.message, gives the empty string.
        TextView message = dialog == null ? null : dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The latest showing dialog holding a view with id, once there is one. */
    protected Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        host.await(() -> {
            // Keeps the last matching showing dialog in shown order, so the newest wins when
            // several hold the id.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(id) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the button with id on the latest showing dialog holding it, once there is one, and lets the app answer; returns the dialog. */
    protected Dialog tap(int button) {
        Dialog dialog = dialogWith(button);
        // performClick runs the listener at once; idle then runs what it posted and starts or
        // retires activities.
        dialog.findViewById(button).performClick();
        host.idle();
        return dialog;
    }

    /** Scrolls each field of the end-time picker to its latest value, as far as the deadline, and confirms. */
    protected static void pickLatest(Dialog picker) {
        for (int id : new int[]{R.id.number_picker_year, R.id.number_picker_month, R.id.number_picker_day,
                R.id.number_picker_hour, R.id.number_picker_minute}) {
            NumberPicker field = picker.findViewById(id);
            int old = field.getValue();
            // NumberPicker.setValue does not notify the change listener, so onValueChange is
            // called by hand with the old and new values. The fields go year first, minute last,
            // each reaching the maximum the earlier choices allow.
            field.setValue(field.getMaxValue());
            ((TimeSelectNumberPickerDialog) picker).onValueChange(field, old, field.getMaxValue());
        }
        picker.findViewById(R.id.timepicker_sure).performClick();
    }

    /** The time days days from now (before it when negative). */
    protected static Date days(int days) {
        // The long multiplier keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
        // past Integer.MAX_VALUE.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    /** Waits until the app's loading dialog is gone: the request it stood for has been answered. */
    protected void awaitAnswer() {
        // Any showing ProgressDialog counts as the loading dialog.
        host.await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** The showing app dialog (UnifyDialog) with message, once it is the latest. */
    protected Dialog dialogSaying(String message) {
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so the wait goes on while another dialog is shown
            // over it.
            TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Types the PIN into the COSS SDK's PIN entry and confirms; null cancels it. */
    protected void answerPin(String pin) {
        // The PIN entry is found by its EditText id from the Signet library's resources.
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
        activateSignet(server.server().signet, mobile, pin);
    }

    private void activateSignet(SignetStore store, String mobile, String pin) throws Exception {
        // Waits for the activation page by its OTP field rather than by class.
        host.await(() -> host.front() != null && host.front().findViewById(cn.org.bjca.signet.R.id.et_otp) != null);
        Activity page = host.front();
        ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_otp)).setText(store.lastSms(mobile));
        // The PIN fields are filled only when their layout is visible.
        if (page.findViewById(cn.org.bjca.signet.R.id.ll_layout_pin).getVisibility() == View.VISIBLE) {
            ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_pswd)).setText(pin);
            ((EditText) page.findViewById(cn.org.bjca.signet.R.id.et_pswd2)).setText(pin);
        }
        // Throttles are reset so the submit tap is not dropped as too soon after earlier taps.
        AppHost.throttlesPassed();
        page.findViewById(cn.org.bjca.signet.R.id.btn_submit).performClick();
        host.idle();
    }

    /** A Signet user with a certificate on this phone, enrolled by activation code with pin. */
    protected SignetStore.User signetUser(String pin) throws Exception {
        return signetUser(server.server().signet, pin);
    }

    /** The live check's camera, once its screen is in front: a face, then the action its step page asks for. */
    protected void passLiveCheck() {
        // The live check's activity must be in front before its camera is fed.
        host.await(() -> host.front() instanceof LiveCheckActivity);
        LiveCheckTest.doAskedAction(host.front());
        host.idle();
    }

    /** The camera view of the live check, once its screen is in front. */
    protected CameraPreview liveCheckCamera() {
        host.await(() -> host.front() instanceof LiveCheckActivity);
        View root = host.front().getWindow().getDecorView();
        return root.findViewWithTag(LiveViewTags.PREVIEW_TAG);
    }

    /** The serviceInfo member the Flutter side sends for the COSS service APP_ID. */
    protected static final String SERVICE = "\"serviceInfo\":{\"serviceId\":\"" + APP_ID + "\",\"baseUrl\":\"" + COSS_URL + "\"}";

    /** The serviceInfo and userInfo members the Flutter side sends for a COSS user of APP_ID. */
    protected static String lan(CossStore.User user) {
        // Yields JSON members without braces, e.g. msspId U1 ends with "userInfo":{"msspID":"U1"};
        // note the key spelling msspID.
        return SERVICE + ",\"userInfo\":{\"msspID\":\"" + user.msspId + "\"}";
    }

    /** The COSS sign event (type 101) of the home and signature pages: the user's job, signed with pin. */
    protected static String cossSign(CossStore.User user, CossStore.SignJob job, String pin) {
        // Builds a whole JSON object for send; the pin and ids are inserted unescaped, so they
        // must hold no quote.
        return "{\"type\":101,\"signJobId\":\"" + job.id + "\",\"pin\":\"" + pin + "\"," + lan(user) + "}";
    }

    /** A COSS user of APP_ID given a certificate with PIN through the app's CossApi (answered WAITING when onHold). */
    protected CossStore.User cossUser(boolean onHold) {
        // nanoTime makes each activation code unique within a run.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        user.certOnHold = onHold;
        String[] code = new String[1];
        // The callback stores the error code, which await polls while idling the host.
        CossApi.getInstance(host.front(), APP_ID, COSS_URL).reqCert(host.front(), user.authCode, PIN, r -> code[0] = r.getErrCode());
        host.await(() -> code[0] != null);
        // A user on hold must get the distinct code the server gives in that case; otherwise the
        // success code.
        assertEquals(onHold ? "89003038" : "0x00000000", code[0]);
        return user;
    }

    /** A Signet user given a certificate with SIGNET_PIN through the app's SignetApi (SMS code and PIN typed). */
    protected SignetStore.User signetUser() throws Exception {
        return signetUser(server.server().signet);
    }

    /** A Signet (WAN) user of store whose certificate this device holds under SIGNET_PIN. */
    protected SignetStore.User signetUser(SignetStore store) throws Exception {
        return signetUser(store, SIGNET_PIN);
    }

    /** A Signet user of store enrolled on this phone through the app's SignetApi: activation code, SMS code and pin. */
    private SignetStore.User signetUser(SignetStore store, String pin) throws Exception {
        // A fresh server user whose activation code is then given to the app's SignetApi as an
        // ActiveUser request.
        SignetStore.User user = store.addUser("AC-" + System.nanoTime(), "张三", "13800000001", "110101199003071233", "SF", null);
        ReqCertResult[] result = new ReqCertResult[1];
        SignetApi.getInstance(host.front()).reqCert(host.front(),
                "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + user.authCode + "\"}", null, r -> result[0] = r);
        // The SDK's activation page must be answered before reqCert reports back, so the wait for
        // the result comes after it.
        activateSignet(store, user.mobile, pin);
        host.await(() -> result[0] != null);
        assertEquals("0x00000000", result[0].getErrCode());
        return user;
    }

    /**
     * Holds a picture of a QR code with text before the camera of the scanner the app opened; its
     * answer comes 300 ms later. Returns the prompt the scanner showed.
     */
    protected String scanQr(String text) throws Exception {
        // Waits until the scanner's title is visible before feeding a frame.
        host.await(() -> host.front() instanceof QRScanActivity
                && host.front().findViewById(cn.org.bjca.signet.component.qr.R.id.ll_qr_title).getVisibility() == View.VISIBLE);
        Activity scanner = host.front();
        JavaCameraView camera = scanner.findViewById(cn.org.bjca.signet.component.qr.R.id.javacameraview_surface_view);
        // A 240 by 240 picture of the code goes to the camera view as if captured.
        camera.deliverFrame(QrScanTest.picture(text, 240, 240));
        // The scanner leaves the front once it has read the code; its activity is kept to read the
        // prompt below.
        host.await(() -> !(host.front() instanceof QRScanActivity));
        host.after(300);
        return text(scanner, cn.org.bjca.signet.component.qr.R.id.scan_tips);
    }

    /** QR content as the services encode it (read back by AndroidUtils.qrContentDecrypt). */
    public static String encoded(String json) {
        // Encrypts with AndroidUtils.getEncryption and the fixed key, then Base64 without line
        // breaks so the result fits in one JSON string.
        return Base64.encodeToString(AndroidUtils.getEncryption(json.getBytes(), "MSSPoper@2018".getBytes()), Base64.NO_WRAP);
    }

    /** The request code of a COSS service (activation code AC-7) with the sUrl member given. */
    protected static String requestCode(String sUrl) {
        // sUrl is a member fragment ending in a comma, or empty; e.g. "sUrl":"x", gives
        // {"sUrl":"x","outsideSUrl":...}.
        return "{" + sUrl + "\"outsideSUrl\":\"https://out.example\",\"o\":\"" + encoded("{\"type\":\"ACTIVEUSER\",\"data\":\"AC-7\"}") + "\"}";
    }

    /** A record photo (JPEG) unlike the live check's face: the left half black, the right half white. */
    protected static byte[] unlikePhoto() throws Exception {
        BufferedImage other = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // 64 * 32 = 2048 pixels: i % 32 picks columns 32 to 63 and i / 32 rows 0 to 63, so exactly
        // the right half turns white while the rest keeps the default black.
        for (int i = 0; i < 64 * 32; i++) {
            other.setRGB(32 + i % 32, i / 32, 0xffffff);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(other, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
