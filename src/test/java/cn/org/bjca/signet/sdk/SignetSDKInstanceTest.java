/*
 * Tests SignetSDKInstance, the older entry point, through a Robolectric host Activity that
 * implements SignetCallBack. Every interface method stores its entity in a map under its own key.
 * result() polls until that key appears and then removes it, so one callback can be awaited
 * several times in a test. A test calls the SDK, starts the requested Activity, plays the user's
 * part (scanning a QR code, answering a PIN, pressing a dialog button, drawing on a board) and
 * reads the legacy status code the callback received.
 */
package cn.org.bjca.signet.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;
import androidkeystore.AndroidKeyStoreProvider;
import cn.org.bjca.signet.component.core.SignetTestBase;
import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;
import cn.org.bjca.signet.component.seal.activity.SignetSealActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.SignetStore;
import stubserver.StubServerRule;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static cn.org.bjca.anysign.android.api.core.Touch.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The legacy facade: a host Activity implementing SignetCallBack calls SignetSDKInstance and gets
 * each result, with the legacy codes, on the method of its interface.
 */
public class SignetSDKInstanceTest extends SignetTestBase {

    public static class LegacyHost extends Activity implements SignetCallBack {
        /**
         * The SDK's callbacks write entries and result() removes them, so each method name holds
         * one pending result; a second callback of the same kind arrives before the first is read
         * replaces it.
         */
        final Map<String, ResultEntity> results = new HashMap<>();

        public void setFingerCallBack(ResultEntity entity) {
            results.put("setFinger", entity);
        }

        public void enterPriseSealCallBack(ResultEntity entity) {
            results.put("enterPriseSeal", entity);
        }

        public void enterPriseSealSingleCallBack(ResultEntity entity) {
            results.put("enterPriseSealSingle", entity);
        }

        public void enterPriseSealImageSingleCallBack(ResultEntity entity) {
            results.put("enterPriseSealImageSingle", entity);
        }

        public void findBackUserCallBack(ResultEntity entity) {
            results.put("findBackUser", entity);
        }

        public void getDocuInfoCallBack(DocInfoResultEntity entity) {
            results.put("getDocuInfo", entity);
        }

        public void loginCallBack(ResultEntity entity) {
            results.put("login", entity);
        }

        public void qrLoginCallBack(ResultEntity entity) {
            results.put("qrLogin", entity);
        }

        public void setHandWritingCallBack(ResultEntity entity) {
            results.put("setHandWriting", entity);
        }

        public void registerCallBack(ResultEntity entity) {
            results.put("register", entity);
        }

        public void selfRegisterCallBack(ResultEntity entity) {
            results.put("selfRegister", entity);
        }

        public void qrSignDataCallBack(ResultEntity entity) {
            results.put("qrSignData", entity);
        }

        public void signDataCallBack(ResultEntity entity) {
            results.put("signData", entity);
        }

        public void signDocuCallBack(ResultEntity entity) {
            results.put("signDocu", entity);
        }
    }

    private LegacyHost legacy;
    private final SignetSDKInstance sdk = SignetSDKInstance.getInstance("YOUR_ONLINE_APP_ID");

    @Before
    public void legacyHost() {
        // The host Activity is fully set up before each test and also assigned to the base class's
        // host, so requested screens start from it.
        legacy = Robolectric.buildActivity(LegacyHost.class).setup().get();
        host = legacy;
    }

    /**
     * The result the named interface method got, once it got one; taken away.
     */
    private ResultEntity result(String method) {
        // Removing the entry after reading it means a later result() for the same method waits for
        // a new callback instead of returning the old one.
        StubServerRule.await(() -> legacy.results.containsKey(method));
        return legacy.results.remove(method);
    }

    @Test
    public void qrRegisterQrSignDataAndQrLogin() throws Exception {
        SignetStore.User user = personalUser("AC-L1102", "张三", "13800000001");
        sdk.qrRegister(legacy);
        SignetCoreApiActivity activity = startRequested();
        // The QR code carries an operation name and the activation code; activating with the PIN
        // then reports "0000" and the user's msspId to registerCallBack.
        scanQr(activity, qr("ActiveUser", user.authCode));
        activate(activity, user, PIN);
        ResultEntity registered = result("register");
        assertEquals("0000", registered.getStatus());
        assertEquals(user.msspId, registered.getMsspID());

        SignetStore.SignJob job = store().addSignJob(user.msspId, "B-L1203", new byte[]{1, 2, 0, 3});
        sdk.qrSignData(legacy, user.msspId);
        scanQr(startRequested(), qr("SignData", job.id));
        // Answering the sign job's prompt with the wrong PIN reports E0001 on qrSignDataCallBack.
        answerPin("b99999");
        assertEquals("E0001", result("qrSignData").getStatus());

        SignetStore.SignJob login = store().addSignJob(user.msspId, "LOGIN", new byte[]{5});
        sdk.qrLogin(legacy, user.msspId);
        scanQr(startRequested(), qr("Login", login.id));
        answerPin(PIN);
        ResultEntity loggedIn = result("qrLogin");
        assertEquals("0000", loggedIn.getStatus());
        // The login result carries the signature the server recorded for the login job.
        assertEquals(login.signature, loggedIn.getSignData());
    }

    @Test
    public void selfRegisterReportsTheTrialOfTheUnlicensedOcrEngineAsE0004() {
        // Self-registration reaches the OCR step, which fails because the engine is a trial; this
        // is reported as E0004 with the engine's message.
        sdk.selfRegister(legacy);
        startRequested();
        ResultEntity entity = result("selfRegister");
        assertEquals("E0004", entity.getStatus());
        assertEquals("OCR引擎为试用版", entity.getMsg());
    }

    @Test
    public void fingerSignIsEnabledAndDisabledAndNeedsTheHardware() {
        // Installs the test keystore provider, which keyCount() reads to count the fingerprint
        // keys.
        AndroidKeyStoreProvider.install();
        SignetStore.User user = enrolledUser();
        sdk.enableFingerSign(legacy, user.msspId);
        // Without fingerprint hardware, enabling fails with E0009 and the test does not start a
        // screen.
        assertEquals("E0009", result("setFinger").getStatus());

        fingerprintHardware();
        sdk.enableFingerSign(legacy, user.msspId);
        startRequested();
        // Enabling shows a confirmation dialog and then a PIN prompt; success leaves exactly one
        // key, and disabling removes it without any screen.
        press(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        answerPin(PIN);
        assertEquals("0000", result("setFinger").getStatus());
        assertEquals(1, keyCount());

        sdk.disableFingerSign(legacy, user.msspId);
        assertEquals("0000", result("setFinger").getStatus());
        assertEquals(0, keyCount());
    }

    @Test
    public void handwritingAndPictureHandwritingGiveTheImage() {
        SignetStore.User user = enrolledUser();
        sdk.setHandWriting(legacy, user.msspId);
        signBoard(sealScreen());
        ResultEntity handwriting = result("setHandWriting");
        // The handwriting result is a SignImgEntity, and its image equals the one the stub store
        // keeps for the user.
        assertTrue(handwriting instanceof SignImgEntity);
        assertEquals("0000", handwriting.getStatus());
        assertEquals(user.signImage, handwriting.getImgCode());

        sdk.pictureHandWriting(legacy, user.msspId);
        SignetSealActivity words = sealScreen();
        // Picture handwriting writes across the full width of the first touch pad, then clicks the
        // third button on the screen to finish.
        List<BJCAAnySignCmd526TouchViewForApi> pads = find(words.getWindow().getDecorView(), BJCAAnySignCmd526TouchViewForApi.class);
        word(pads.get(0), pads.get(0).getWidth());
        find(words.getWindow().getDecorView(), Button.class).get(2).performClick();
        assertEquals("0000", result("setHandWriting").getStatus());

        // For this id the call is refused with a toast, and no screen is requested.
        sdk.setHandWriting(legacy, "E-ENTERPRISE");
        assertEquals("此接口不允许企业用户调用", ShadowToast.getTextOfLatestToast());
        assertNull(startRequested());
    }

    @Test
    public void enterpriseSealTotalsListAndPictureAndE0003WithoutCertificate() {
        SignetStore.User user = enterpriseUser();
        SignetStore.Seal seal = store().addSeal(user.enterOrg, "示例科技有限公司", "公章", "OFFICIAL", "iVBORw0KGgo=");

        // The totals call counts the one seal added for the organisation, the single call lists it
        // under the enterprise name, and the image call returns the stored Base64 as a PNG data
        // URI.
        sdk.enterpriseSeal(legacy, user.msspId);
        startRequested();
        ResultEntity totals = result("enterPriseSeal");
        assertEquals("0000", totals.getStatus());
        assertEquals(1, totals.getEnterPriseResultInfo().getSealTotal());

        sdk.getEnterpriseSeal(legacy, user.msspId);
        startRequested();
        ResultEntity base = result("enterPriseSealSingle");
        assertEquals("示例科技有限公司", base.getEnterpriseName());
        EnterpriseSeal listed = base.getEnterpriseSeal().get(0);
        assertEquals(seal.id, listed.getSealId());

        sdk.getEnterpriseSealImage(legacy, user.msspId, listed.getSealId());
        startRequested();
        assertEquals("data:image/png;base64,iVBORw0KGgo=", result("enterPriseSealImageSingle").getEnterpriseImage());

        // An unknown user id reports E0003 with no screen started.
        sdk.getEnterpriseSealImage(legacy, "E-NOBODY", listed.getSealId());
        assertEquals("E0003", result("enterPriseSealImageSingle").getStatus());
    }

    @Test
    public void docuInfoGivesTheSignatureAsADataUri() {
        SignetStore.User user = enrolledUser();
        // The stored signature image is handed back with a PNG data-URI prefix in the
        // persionSingImage field.
        user.signImage = "iVBORw0KGgpTSUdO";
        SignetStore.Document document = store().addDocument(user.msspId, "https://docs.example/d/2.pdf", "2,80,400", new byte[]{9});

        sdk.getDocuInfo(legacy, user.msspId, document.id);
        startRequested();

        DocInfoResultEntity entity = (DocInfoResultEntity) result("getDocuInfo");
        assertEquals("0000", entity.getStatus());
        assertEquals("0", entity.getDocuStatus());
        assertEquals("https://docs.example/d/2.pdf", entity.getDocuURL());
        assertEquals("data:image/png;base64,iVBORw0KGgpTSUdO", entity.getPersionSingImage());
    }

    @Test
    public void findBackWithCredentialSendsTheNameAndTheNumberInTheirPlaces() {
        // The user is added without an activation code. The SDK call takes the name, the id type
        // and the id number, in a different order from addUser's arguments, and activation returns
        // the same msspId.
        SignetStore.User user = store().addUser(null, "王五", "13800000003", "E7654321", "HZ", null);

        sdk.findbackUserWithCredential(legacy, "王五", "HZ", "E7654321");
        activate(startRequested(), user, PIN);

        ResultEntity entity = result("findBackUser");
        assertEquals("0000", entity.getStatus());
        assertEquals(user.msspId, entity.getMsspID());
    }
}
