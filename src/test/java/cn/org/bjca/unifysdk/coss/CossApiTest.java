/*
 * Drives CossApi's certificate, signing, PIN, signature-image and fingerprint jobs end to end
 * against the COSS server that CossTestBase runs. Most jobs start a screen from the host; the
 * tests launch it with startRequestedActivity, answer PIN or drawing screens with answerPin and
 * answerBoard, and then await a one-slot result array that the callback fills. server.coss() adds
 * users and sign jobs and exposes stored signature images. Each instance from getInstance is tied
 * to an app id, and users and certificates under one id are not visible through another.
 */
package cn.org.bjca.unifysdk.coss;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Base64;
import android.os.Looper;
import android.view.KeyEvent;

import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.component.qr.activity.RequestPermissionActivity;
import cn.org.bjca.signet.coss.CossTestBase;
import cn.org.bjca.signet.coss.bean.CossGetCertResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.enums.BioType;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.enums.SetSignImgType;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.coss.bean.SignDataResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import stubserver.CossStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.TestCa.verifies;

/**
 * The COSS (LAN) jobs as the app's pages call them through CossApi, against the stand-in server.
 */
public class CossApiTest extends CossTestBase {

    /**
     * Every job in a test is started from this activity, which is rebuilt for each test.
     */
    private Activity host;
    private CossApi cossApi;

    @Before
    public void host() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        cossApi = CossApi.getInstance(host, APP_ID, BASE_URL);
    }

    /**
     * The certificate's encoded form as Base64 without line breaks, the same text that getCert is
     * compared against.
     */
    private static String base64(CossStore.User user) throws Exception {
        return Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP);
    }

    private String storedCert(CossApi api, String msspId) {
        // A one-element array lets the lambda store the result; the check right after the call
        // expects getCert to answer before it returns.
        CossGetCertResult[] result = new CossGetCertResult[1];
        api.getCert(host, msspId, CertType.SM2_SIGN_CERT, r -> result[0] = r);
        assertEquals(OK, result[0].getErrCode());
        // Returns the SM2 signing entry of the map, which is "" once the certificate has been
        // cleared.
        return result[0].getUserCertMap().get(CertType.SM2_SIGN_CERT);
    }

    private SignDataResult challengeSign(String msspId, String pin, boolean backPin) {
        SignDataResult[] result = new SignDataResult[1];
        cossApi.challengeSign(host, msspId, pin, backPin, r -> result[0] = r);
        startRequestedActivity();
        // An empty pin makes the job ask for it, so the PIN screen is answered; otherwise the pin
        // is passed straight through.
        if (pin.isEmpty()) {
            answerPin(PIN);
        }
        return await(result);
    }

    @Test
    public void reqCertByActivationCodeListsTheUserUnderItsServiceOnly() {
        // nanoTime gives each run a fresh activation code.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        CossReqCertResult[] result = new CossReqCertResult[1];

        cossApi.reqCert(host, user.authCode, null, r -> result[0] = r);
        startRequestedActivity();
        // The PIN typed here becomes the new user's PIN.
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
        List<UserBean> users = cossApi.getUserList(host).getUserList();
        assertEquals(1, users.size());
        assertEquals(user.msspId, users.get(0).getMsspID());
        assertEquals("张三", users.get(0).getName());
        // A second instance under another app id lists no users.
        assertTrue(CossApi.getInstance(host, "OTHER_APP", BASE_URL).getUserList(host).getUserList().isEmpty());
    }

    @Test
    public void getCertGivesTheIssuedCertificateUntilCleared() throws Exception {
        CossStore.User user = enrolledUser();

        assertEquals(base64(user), storedCert(cossApi, user.msspId));
        // clearCert returns its result directly instead of through a callback.
        assertEquals(OK, cossApi.clearCert(host, user.msspId).getErrCode());

        // After clearing, getCert still succeeds but returns an empty certificate, and the user
        // list is empty.
        assertEquals("", storedCert(cossApi, user.msspId));
        assertTrue(cossApi.getUserList(host).getUserList().isEmpty());
    }

    @Test
    public void challengeSignHandsBackTheTypedPinOnlyWhenAsked() {
        CossStore.User user = enrolledUser();

        SignDataResult typed = challengeSign(user.msspId, "", true);
        assertEquals(OK, typed.getErrCode());
        // With backPin true the typed PIN comes back; with false it stays null.
        assertEquals(PIN, typed.getPin());
        assertTrue(typed.getSignature().length() > 0);
        SignDataResult unasked = challengeSign(user.msspId, PIN, false);
        assertEquals(OK, unasked.getErrCode());
        assertNull(unasked.getPin());
        // A wrong PIN fails with 89005010.
        assertEquals("89005010", challengeSign(user.msspId, "000000", true).getErrCode());
    }

    @Test
    public void signDataSignsTheJob() throws Exception {
        CossStore.User user = enrolledUser();
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        SignDataResult[] result = new SignDataResult[1];

        // The PIN is passed in, so no PIN screen has to be answered; only the requested activity
        // is launched.
        cossApi.signData(host, user.msspId, job.id, PIN, true, r -> result[0] = r);
        startRequestedActivity();

        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        // verifies checks the signature against the user's certificate and the job's original
        // bytes.
        assertTrue(verifies(base64(user), job.data, result[0].getSignature()));
    }

    @Test
    public void qrSignDataSignsTheScannedJobAndReportsACancelledScan() throws Exception {
        // The scan path goes through RequestPermissionActivity, so the camera permission is
        // granted first.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        CossStore.User user = enrolledUser();
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "扫码合同".getBytes());
        // The job id is wrapped in the shape JsonUtil accepts: SIGNJOB JSON, encoded, placed in an
        // "o" object.
        String code = AppTestBase.encoded("{\"type\":\"SIGNJOB\",\"data\":\"" + job.id + "\"}");
        SignDataResult[] result = new SignDataResult[1];

        cossApi.qrSignData(host, user.msspId, PIN, true, r -> result[0] = r);
        SignetTestBase.scanQr(host, "{\"o\":\"" + code + "\"}");
        // Waits until the scan has led to a new activity request before launching it.
        StubServerRule.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        assertTrue(verifies(base64(user), job.data, result[0].getSignature()));

        result[0] = null;
        cossApi.qrSignData(host, user.msspId, PIN, true, r -> result[0] = r);
        // On the second run the permission screen and scanner are built by hand from the intents
        // they request, so the scanner can be left with back.
        RequestPermissionActivity permission = Robolectric.buildActivity(RequestPermissionActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class,
                shadowOf(permission).getNextStartedActivity()).setup().get();
        scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A scan left with back reports 0x11000001.
        assertEquals("0x11000001", await(result).getErrCode());
    }

    @Test
    public void modifyPinTakesBothPinsFromTheUserAndHandsBackTheNewOneWhenAsked() {
        CossStore.User user = enrolledUser();
        CossModifyPinResult[] result = new CossModifyPinResult[1];

        // With both PINs empty, the first screen is answered with 369258, the value handed back as
        // the new PIN, and the second with the current PIN.
        cossApi.modifyPin(host, user.msspId, "", "", true, r -> result[0] = r);
        startRequestedActivity();
        answerPin("369258");
        // Drains the main looper so the second PIN screen is up before it is answered.
        shadowOf(Looper.getMainLooper()).idle();
        answerPin(PIN);
        assertEquals(OK, await(result).getErrCode());
        assertEquals("369258", result[0].getPin());

        result[0] = null;
        // Both PINs are given, so no screen is answered, and the old PIN is the one set just
        // above.
        cossApi.modifyPin(host, user.msspId, "369258", "258369", false, r -> result[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        assertNull(result[0].getPin());
        // A challenge with the new PIN now succeeds.
        assertEquals(OK, challenge(user.msspId, "258369").getErrCode());
    }

    @Test
    public void certProcessCenterFetchesTheCertificateOnceIssued() throws Exception {
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // certOnHold makes enrolment end with 89003038 and no certificate; clearing it lets
        // certProcessCenter fetch the certificate later.
        user.certOnHold = true;
        assertEquals("89003038", enrol(user, PIN).getErrCode());
        user.certOnHold = false;
        CossResultBase[] result = new CossResultBase[1];

        cossApi.certProcessCenter(host, user.msspId, PIN, r -> result[0] = r);
        startRequestedActivity();

        assertEquals(OK, await(result).getErrCode());
        // On success certState is null.
        assertNull(result[0].getCertState());
        assertEquals(base64(user), storedCert(cossApi, user.msspId));
    }

    @Test
    public void signatureImageIsUploadedFromTheBoard() {
        CossStore.User user = enrolledUser();
        CossUploadSignatureResult[] result = new CossUploadSignatureResult[1];

        cossApi.setSignatureImage(host, user.msspId, SetSignImgType.SET_HANDWRITING, r -> result[0] = r);
        startRequestedActivity();
        // answerBoard(true) confirms the drawing on the board.
        answerBoard(true);

        assertEquals(OK, await(result).getErrCode());
        // The returned image equals the one the server stored under the user's sealImgId.
        assertEquals(result[0].getImage(), server.coss().signImages.get(user.sealImgId));
    }

    @Test
    public void fingerprintIsSwitchedOnWithThePinAndOff() {
        CossStore.User user = enrolledUser();
        CossResultBase[] result = new CossResultBase[1];

        cossApi.setFingerStatus(host, user.msspId, PIN, CossSetFingerType.ENABLE_FINGER, r -> result[0] = r);
        startRequestedActivity();
        assertEquals(OK, await(result).getErrCode());
        assertTrue(cossApi.getBioIDStatus(host, user.msspId, BioType.FINGER).isBioStatus());

        result[0] = null;
        // Disabling needs no PIN and shows no screen, so the result is there as soon as the call
        // returns.
        cossApi.setFingerStatus(host, user.msspId, "", CossSetFingerType.DISABLE_FINGER, r -> result[0] = r);
        assertEquals(OK, result[0].getErrCode());
        assertFalse(cossApi.getBioIDStatus(host, user.msspId, BioType.FINGER).isBioStatus());
    }

    @Test
    public void eachInstanceKeepsToItsOwnService() throws Exception {
        CossStore.User user = enrolledUser();
        CossApi other = CossApi.getInstance(host, "OTHER_APP", BASE_URL);

        // The other instance holds no certificate for this user, while signing and the stored
        // certificate of the original instance stay intact.
        assertTrue(TextUtils.isEmpty(storedCert(other, user.msspId)));
        assertEquals(OK, challengeSign(user.msspId, PIN, true).getErrCode());
        assertEquals(base64(user), storedCert(cossApi, user.msspId));
    }
}
