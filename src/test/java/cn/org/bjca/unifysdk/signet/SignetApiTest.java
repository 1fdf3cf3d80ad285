/*
 * Drives SignetApi's WAN jobs end to end inside Robolectric. Each test starts a job, completes
 * whatever screen or dialog it opens, and checks both the callback result and what the API or
 * store() reports afterwards. A job-starting call hands its result to a callback that writes into
 * a one-element array. The SignetTestBase helpers (startRequested, activate, answerPin, press,
 * awaitDialog) then complete the started screen, and await reads the array. Most tests first
 * register a user through reqCert, because the signing, certificate, fingerprint and seal calls
 * work on the msspId and certificate that activation leaves behind.
 */
package cn.org.bjca.unifysdk.signet;

import android.content.DialogInterface;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.CertType;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.signet.bean.CertResult;
import cn.org.bjca.unifysdk.signet.bean.ReqCertResult;
import cn.org.bjca.unifysdk.signet.bean.SignDataResult;
import cn.org.bjca.unifysdk.signet.bean.SignetConfig;

import com.google.gson.Gson;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.SignetStore;
import stubserver.StubServerRule;

import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

/**
 * The Signet (WAN) jobs as the app's pages call them through SignetApi, against the stand-in server.
 */
public class SignetApiTest extends SignetTestBase {

    /** The test environment's Signet service ("Dev" in the app's service settings). */
    @Rule
    public StubServerRule dev = new StubServerRule(8080);

    private final SignetApi signetApi = SignetApi.getInstance(RuntimeEnvironment.getApplication());

    /** The activation code as CollectInfoActivity sends it: ActiveCodeBean's JSON. */
    private ReqCertResult reqCert(SignetStore.User user) {
        // A one-element array is used because the callback lambda may only capture effectively
        // final locals; the lambda fills slot 0 and await reads it.
        ReqCertResult[] result = new ReqCertResult[1];
        signetApi.reqCert(host, qr("ActiveUser", user.authCode), null, r -> result[0] = r);
        // reqCert only starts the activation. activate must finish the screen that startRequested
        // returns, with the user and PIN, before the result can arrive, so await comes last.
        activate(startRequested(), user, PIN);
        return await(result);
    }

    private SignetStore.User registeredUser() {
        // System.nanoTime keeps each activation code distinct, so no two users made in one test
        // share one.
        SignetStore.User user = personalUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // Asserted here so that a failed activation fails at this step, not later in the signing
        // or certificate step that needs the user.
        assertEquals(OK, reqCert(user).getErrCode());
        return user;
    }

    private SignDataResult challengeSign(String msspId, String pin, boolean backPin) {
        SignDataResult[] result = new SignDataResult[1];
        signetApi.challengeSign(host, msspId, pin, backPin, r -> result[0] = r);
        // The screen is started even when a PIN is given. Only an empty pin is typed in through
        // answerPin, and that typed PIN is what comes back when backPin is true.
        startRequested();
        if (pin.isEmpty()) {
            answerPin(PIN);
        }
        return await(result);
    }

    @Test
    public void reqCertWithTheActivationCodeJsonListsTheUser() {
        SignetStore.User user = personalUser("AC-" + System.nanoTime(), "张三", "13800000001");

        ReqCertResult result = reqCert(user);

        assertEquals(OK, result.getErrCode());
        assertEquals(user.msspId, result.getMsspID());
        assertEquals("张三", result.getName());
        assertEquals("13800000001", result.getMobile());
        // Expecting exactly one listed user assumes the local user list was empty when the test
        // began. That user must be the new one, by msspId and name.
        List<UserBean> users = signetApi.getUserList(host).getUserList();
        assertEquals(1, users.size());
        assertEquals(user.msspId, users.get(0).getMsspID());
        assertEquals("张三", users.get(0).getName());
    }

    @Test
    public void findBackByIdentityAsksForTheSmsCodeAndPin() {
        // The server record is made with a null first argument and type SF, and the find-back call
        // below names the same name, ID_CARD and IdCardType.SF to match it.
        SignetStore.User user = store().addUser(null, "李四", "13800000002", ID_CARD, "SF", null);
        FindBackUserResult[] result = new FindBackUserResult[1];

        signetApi.findbackUserInfo(host, "李四", ID_CARD, IdCardType.SF, null, (FindBackUserResult r) -> result[0] = r);
        // The find-back job is finished through the same activate helper as a new activation, with
        // the record and PIN.
        activate(startRequested(), user, PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, result[0].getMsspID());
    }

    @Test
    public void signDataSignsTheJobAndHandsBackThePinOnlyWhenAsked() throws Exception {
        SignetStore.User user = registeredUser();
        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-1", "合同".getBytes());
        SignDataResult[] result = new SignDataResult[1];

        // With an empty pin and backPin true, the PIN is typed on the started screen and must come
        // back in getPin.
        signetApi.signData(host, user.msspId, job.id, "", true, r -> result[0] = r);
        startRequested();
        answerPin(PIN);

        assertEquals(OK, await(result).getErrCode());
        assertEquals(PIN, result[0].getPin());
        // The signature is checked with TestCa.verifies against the user's certificate over the
        // job's own bytes, beyond the result code.
        assertTrue(verifies(user.cert, job.data, result[0].getSignDataInfoList().get(0).getSignature()));

        // Cleared so that the assertions below read the second call's result and not the first.
        result[0] = null;
        SignetStore.SignJob other = store().addSignJob(user.msspId, "B-2", "附件".getBytes());
        // Here the PIN is passed in and backPin is false, so nothing is typed and getPin must be
        // null.
        signetApi.signData(host, user.msspId, other.id, PIN, false, r -> result[0] = r);
        startRequested();
        assertEquals(OK, await(result).getErrCode());
        assertNull(result[0].getPin());
        assertTrue(verifies(user.cert, other.data, result[0].getSignDataInfoList().get(0).getSignature()));
    }

    @Test
    public void challengeSignRefusesAWrongPinAndHandsBackTheTypedOne() {
        SignetStore.User user = registeredUser();

        // Each call goes through challengeSign and starts its own screen. A pin of "b99999" must
        // answer 0x80001005; an empty pin is typed as PIN and handed back; a given PIN with
        // backPin false hands none back.
        assertEquals("0x80001005", challengeSign(user.msspId, "b99999", true).getErrCode());
        SignDataResult typed = challengeSign(user.msspId, "", true);
        assertEquals(OK, typed.getErrCode());
        assertEquals(PIN, typed.getPin());
        SignDataResult unasked = challengeSign(user.msspId, PIN, false);
        assertEquals(OK, unasked.getErrCode());
        assertNull(unasked.getPin());
    }

    @Test
    public void challengeSignWithoutALocalCertificateStartsNothing() {
        SignDataResult[] result = new SignDataResult[1];

        // No certificate is stored for this msspId, so the callback has already run when
        // challengeSign returns. The result is read without await, and startRequested finds no
        // started screen.
        signetApi.challengeSign(host, "NO_SUCH_USER", PIN, true, r -> result[0] = r);

        assertEquals("0x14300001", result[0].getErrCode());
        assertNull(startRequested());
    }

    @Test
    public void userCertificateIsAnalysedFromTheCertificateItself() throws Exception {
        SignetStore.User user = registeredUser();

        // ALL_CERT yields a map by certificate type. Its SM2 signing entry must be the exact
        // certificate stored for the user at activation.
        String cert = signetApi.getUserCert(host, user.msspId, CertType.ALL_CERT).getUserCertMap().get(CertType.SM2_SIGN_CERT);
        assertEquals(user.cert, cert);
        CertResult result = signetApi.analyzeCert(cert);

        // Round-tripping through Gson turns CertResult's fields into a map keyed by field name, so
        // the checks read errCode, userName and the rest without getters.
        Map<?, ?> fields = new Gson().fromJson(new Gson().toJson(result), Map.class);
        // The expected values come from parsing the same Base64 certificate. The serial is in
        // upper-case hex, and the validity times use yyyy-MM-dd HH:mm:ss in the JVM's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        X509CertificateHolder holder = new X509CertificateHolder(Base64.decode(cert, Base64.NO_WRAP));
        assertEquals(OK, fields.get("errCode"));
        assertEquals("张三", fields.get("userName"));
        assertEquals("CN=张三,O=Test,C=CN", fields.get("subject"));
        assertEquals(holder.getIssuer().toString(), fields.get("issuer"));
        assertEquals(holder.getSerialNumber().toString(16).toUpperCase(Locale.ROOT), fields.get("certSN"));
        assertEquals(format.format(holder.getNotBefore()), fields.get("startTime"));
        assertEquals(format.format(holder.getNotAfter()), fields.get("endTime"));
        // The fixed string here must answer 0x12200000 instead of OK.
        assertEquals("0x12200000", signetApi.analyzeCert("bm90IGEgY2VydA==").getErrCode());
    }

    @Test
    public void clearedCertificateLeavesNoUserAndNoCertificate() {
        SignetStore.User user = registeredUser();

        assertEquals(OK, signetApi.clearCert(host, user.msspId).getErrCode());

        assertTrue(signetApi.getUserList(host).getUserList().isEmpty());
        // After clearCert the signing entry is the empty string, not null, and the user list is
        // empty.
        assertEquals("", signetApi.getUserCert(host, user.msspId, CertType.ALL_CERT).getUserCertMap().get(CertType.SM2_SIGN_CERT));
    }

    @Test
    public void fingerprintIsSwitchedOnWithThePinAndOffWithout() {
        AndroidKeyStoreProvider.install();
        SignetStore.User user = registeredUser();
        fingerprintHardware();
        SignetBaseResult[] result = new SignetBaseResult[1];

        signetApi.setFingerStatus(host, user.msspId, PIN, SetFingerOperType.ENABLE_FINGER, r -> result[0] = r);
        startRequested();
        // Enabling takes the PIN plus a confirming dialog, so the positive button is pressed
        // before the result is awaited.
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(OK, await(result).getErrCode());
        assertTrue(signetApi.getBioIDStatus(host, user.msspId).isBioStatus());

        result[0] = null;
        // Disabling passes an empty PIN and completes at once: no screen is answered and result[0]
        // is read without await. getBioIDStatus must then report false.
        signetApi.setFingerStatus(host, user.msspId, "", SetFingerOperType.DISABLE_FINGER, r -> result[0] = r);
        assertEquals(OK, result[0].getErrCode());
        assertFalse(signetApi.getBioIDStatus(host, user.msspId).isBioStatus());
    }

    @Test
    public void handwrittenSealIsSetOnTheServer() {
        SignetStore.User user = registeredUser();
        SignImageResult[] result = new SignImageResult[1];

        signetApi.setSignPic(host, user.msspId, SetSignImgType.SET_HANDWRITING, (SignImageResult r) -> result[0] = r);
        // signBoard draws on the board of the screen that sealScreen returns. The image handed
        // back must equal the signImage of the user's record.
        signBoard(sealScreen());

        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.signImage, result[0].getSignImageSrc());
    }

    @Test
    public void privacyPromptIsShownOnlyWhenSwitchedOn() {
        SignetStore.User user = personalUser("AC-" + System.nanoTime(), "张三", "13800000001");
        ReqCertResult[] result = new ReqCertResult[1];

        // With the prompt on, the raw activation code (not qr's JSON) starts reqCert. Declining
        // the dialog with the negative button must end the job with 0x14100002.
        signetApi.setShowPrivacy(host, true);
        signetApi.reqCert(host, user.authCode, null, r -> result[0] = r);
        startRequested();
        press(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0x14100002", await(result).getErrCode());

        signetApi.setShowPrivacy(host, false);
        // The reqCert helper presses no dialog button, so its OK shows that no prompt appears once
        // the setting is off.
        assertEquals(OK, reqCert(user).getErrCode());
    }

    @Test
    public void initConfigSwitchesTheServiceAndKeepsItOnAnEmptyConfig() {
        // This user exists only in the dev rule's server on port 8080, so activation can succeed
        // only after initConfig switches the service. activate is given that server's store
        // explicitly.
        SignetStore.User user = dev.server().signet.addUser("AC-D1", "王五", "13800000005", ID_CARD, "SF", null);
        SignetConfig config = new SignetConfig();
        config.setAppId("YOUR_DEV_APP_ID");
        config.setServUrl("http://sdk-dev.example:8080/MSSPServer/");

        assertEquals(OK, signetApi.initConfig(host, config).getErrCode());
        ReqCertResult[] result = new ReqCertResult[1];
        signetApi.reqCert(host, user.authCode, null, r -> result[0] = r);
        activate(startRequested(), dev.server().signet, user, PIN);
        assertEquals(OK, await(result).getErrCode());
        assertEquals(user.msspId, signetApi.getUserList(host).getUserList().get(0).getMsspID());

        // An empty SignetConfig is refused with 0x12200001, and the stored APP_ID and SERV_URL
        // must keep the values the previous initConfig set.
        assertEquals("0x12200001", signetApi.initConfig(host, new SignetConfig()).getErrCode());
        assertEquals("YOUR_DEV_APP_ID", PrefUtil.getValue(host, "APP_ID"));
        assertEquals("http://sdk-dev.example:8080/MSSPServer/", PrefUtil.getValue(host, "SERV_URL"));
    }
}
