/*
 * Base for the Signet core tests, run against the server rule on port 8443. Before each test it
 * clears the static call flags and DeviceUtil's last click time, builds a host activity and grants
 * the camera. A request hands a callback to SignetCoreApi.useCoreFunc, and the host records the
 * intent the callback asked for. startRequested then builds SignetCoreApiActivity from that
 * intent, and later screens come from each activity's own next started intent. Results go into
 * one-element arrays that await polls, and pages are answered by typing into and clicking their
 * views.
 */
package cn.org.bjca.signet.component.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.core.activity.SignetCoreApi;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.SignetBaseCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.enums.RegisterType;
import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.util.DeviceUtil;
import cn.org.bjca.signet.component.qr.QrScanTest;
import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.component.qr.activity.RequestPermissionActivity;
import cn.org.bjca.signet.component.seal.activity.SignetSealActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.opencv.android.JavaCameraView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.SignetStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signet core tests: the stand-in server on 8443 (signet_config.json's address), an app activity
 * that builds a callback and hands it to SignetCoreApi.useCoreFunc, the SDK activity started from
 * the intent the callback asked for, and its pages answered through their views. The SDK needs
 * nothing of the app's Application, so a plain one runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SignetTestBase {

    protected static final String PIN = "a12345";
    protected static final String ID_CARD = "110101199003071233";
    /**
     * The error code every successful result carries; register asserts it.
     */
    protected static final String OK = "0x00000000";

    @Rule
    public StubServerRule server = new StubServerRule(8443);

    protected Activity host;

    /**
     * Each test starts like a fresh process: no call open, no recent click.
     */
    @Before
    public void freshProcess() throws Exception {
        // These flags are static, so they would carry one test's call state into the next in the
        // same JVM.
        CallStateFlags.calling = CallStateFlags.operating = CallStateFlags.resultReturned = CallStateFlags.callFailed = false;
        // lastClickTime is a private static field, reset to 0 by reflection.
        Field lastClick = DeviceUtil.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.set(null, 0L);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The QR scanner path needs the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * The QR content the Signet service gives out: an activation code, or a sign job (any other operType).
     */
    protected static String qr(String operType, String data) {
        // Built by plain concatenation: qr("1", "X") gives
        // {"version":"2.0","operType":"1","data":"X"}.
        return "{\"version\":\"2.0\",\"operType\":\"" + operType + "\",\"data\":\"" + data + "\"}";
    }

    /**
     * Holds a picture of the QR code with text in front of the camera of the scanner the SDK
     * activity opened (through the QR component's permission screen).
     */
    public static void scanQr(Activity activity, String text) throws Exception {
        // The SDK activity first opens the permission screen, and that screen's next started
        // intent opens the scanner.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        RequestPermissionActivity permissionScreen = Robolectric.buildActivity(RequestPermissionActivity.class, permission).setup().get();
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class,
                shadowOf(permissionScreen).getNextStartedActivity()).setup().get();
        View title = scanner.findViewById(cn.org.bjca.signet.component.qr.R.id.ll_qr_title);
        // The frame is delivered only once the scanner shows its title bar; a frame sent before
        // the scanner is ready would be missed.
        StubServerRule.await(() -> title.getVisibility() == View.VISIBLE);
        JavaCameraView camera = scanner.findViewById(cn.org.bjca.signet.component.qr.R.id.javacameraview_surface_view);
        // A 240 by 240 picture of the code, made by QrScanTest.picture.
        camera.deliverFrame(QrScanTest.picture(text, 240, 240));
    }

    /**
     * Starts a request no callback of the SDK sends (1202, 1207, 1208) with the extras the SDK
     * activity reads, through SignetCoreApi.useCoreFunc; the result lands in result[0].
     */
    protected void request(Bundle bundle, SignetBaseResult[] result) {
        // The anonymous callback can't assign a local variable, so the answer goes into the array
        // the caller passed.
        SignetCoreApi.useCoreFunc(new SignetBaseCallBack(host) {
            @Override
            public Bundle getBundle() {
                return bundle;
            }

            @Override
            public void onFailureResult(SignetBaseResult signetBaseResult) {
                // Clears the shared calling flag when the answer arrives; otherwise freshProcess
                // resets it only between tests.
                CallStateFlags.calling = false;
                result[0] = signetBaseResult;
            }

            @Override
            public void onSuccessResult(SignetBaseResult signetBaseResult) {
                CallStateFlags.calling = false;
                result[0] = signetBaseResult;
            }
        });
    }

    protected SignetStore store() {
        return server.server().signet;
    }

    protected SignetStore.User personalUser(String authCode, String name, String mobile) {
        // A personal user gets a null last argument, where enterpriseUser passes an organisation
        // code.
        return store().addUser(authCode, name, mobile, ID_CARD, "SF", null);
    }

    /**
     * A personal user whose certificate this device holds under PIN.
     */
    protected SignetStore.User enrolledUser() {
        // nanoTime keeps the activation code unique when a test enrols more than one user.
        SignetStore.User user = personalUser("AC-" + System.nanoTime(), "张三", "13800000001");
        register(user, PIN);
        return user;
    }

    /**
     * An enterprise user whose certificate this device holds under PIN.
     */
    protected SignetStore.User enterpriseUser() {
        SignetStore.User user = store().addUser("AC-E" + System.nanoTime(), "李法人", "13900000009", ID_CARD, "SF", "91110000MA0000000X");
        register(user, PIN);
        return user;
    }

    /**
     * Fingerprint hardware on the device, with one finger enrolled.
     */
    protected void fingerprintHardware() {
        // Shadow.extract reaches the Robolectric shadow of the real FingerprintManager service.
        ShadowFingerprintManager fingerprints = Shadow.extract(host.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
    }

    /**
     * Starts the SDK activity the callback asked the system for, or returns null when none was asked for.
     */
    protected SignetCoreApiActivity startRequested() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Reading the next started intent takes it from the host's queue, so each request's
        // activity can be started only once.
        return intent == null ? null : Robolectric.buildActivity(SignetCoreApiActivity.class, intent).setup().get();
    }

    /**
     * The handwriting screen that the SDK activity the callback asked for opens.
     */
    protected SignetSealActivity sealScreen() {
        Activity activity = startRequested();
        // The handwriting screen comes from the intent the SDK activity started.
        return Robolectric.buildActivity(SignetSealActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    protected static <T> T await(T[] result) {
        // Polls until the callback fills the slot, then returns it.
        StubServerRule.await(() -> result[0] != null);
        return result[0];
    }

    protected static void click(View view) {
        // Moves the clock a second forward first, so clicks in a row are a second apart on the
        // clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits for the activation page and answers it with the SMS code the user got, and the PIN
     * twice when the page asks for one.
     */
    protected void activate(SignetCoreApiActivity activity, SignetStore.User user, String pin) {
        activate(activity, store(), user, pin);
    }

    /**
     * As activate(activity, user, pin), for a user of the Signet service whose store is given.
     */
    protected static void activate(SignetCoreApiActivity activity, SignetStore store, SignetStore.User user, String pin) {
        // The OTP field exists only once the activation page is built. It gets the last SMS that
        // the store sent to the user's mobile.
        StubServerRule.await(() -> activity.findViewById(R.id.et_otp) != null);
        type(activity, R.id.et_otp, store.lastSms(user.mobile));
        // The two PIN fields are filled only when their layout is visible, since the page does not
        // always ask for a PIN.
        if (activity.findViewById(R.id.ll_layout_pin).getVisibility() == View.VISIBLE) {
            type(activity, R.id.et_pswd, pin);
            type(activity, R.id.et_pswd2, pin);
        }
        click(activity.findViewById(R.id.btn_submit));
    }

    /**
     * The showing dialog, once there is one.
     */
    protected static AlertDialog awaitDialog() {
        // Waits until the latest dialog is an AlertDialog that is showing.
        StubServerRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(Dialog dialog, int which) {
        click(((AlertDialog) dialog).getButton(which));
    }

    /**
     * Registers the user with the activation code and the PIN set on the activation page.
     */
    protected RegisterResult register(SignetStore.User user, String pin) {
        RegisterResult[] result = new RegisterResult[1];
        // Starts registration, answers the activation page, then waits for the result.
        activate(startRegister(user, result), user, pin);
        assertEquals(OK, await(result).getErrCode());
        return result[0];
    }

    /**
     * Starts the user's registration with the activation code; the result lands in result[0].
     */
    protected SignetCoreApiActivity startRegister(SignetStore.User user, RegisterResult[] result) {
        // Registers with the user's activation code in COORDINATE mode; the callback stores the
        // result in the array.
        SignetCoreApi.useCoreFunc(new RegisterCallBack(host, user.authCode, RegisterType.COORDINATE) {
            @Override
            public void onRegisterResult(RegisterResult registerResult) {
                result[0] = registerResult;
            }
        });
        // Returns the SDK activity, whose activation page activate then answers.
        return startRequested();
    }

    /**
     * The PIN entry, once it shows.
     */
    protected static Dialog pinDialog() {
        // Waits for a showing dialog that has the PIN field, so other dialogs are passed over.
        StubServerRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.coss_et_pin) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static void answerPin(String pin) {
        Dialog dialog = pinDialog();
        ((EditText) dialog.findViewById(R.id.coss_et_pin)).setText(pin);
        // The positive button submits the PIN, with the same one-second click spacing.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * How many keys the Android Keystore holds.
     */
    protected static int keyCount() {
        try {
            // Loading the "AndroidKeyStore" provider with null needs no password. Any failure
            // becomes an AssertionError, so the test fails instead of counting wrongly.
            java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            return store.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
