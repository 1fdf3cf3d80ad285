/*
 * Drives the WAN certificate screens: self-registration, certificate find-back and sign-in expiry.
 * Before each test the server also listens on 443 and the mobile's login yields a token, then the
 * home event opens the auth-method page. authMethod starts self-registration (type 0) or find-back
 * (type 1). submit enters the name and ID number, and tips reads and dismisses the message shown.
 * A successful path runs submit, then the live check where needed, then activateSignet, and ends
 * on the certificate result page. The tests then check the WAN and Signet store records.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.SignetStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WAN native screens as the auth-method page and the certificate pages start them, against
 * the stand-in server (WAN on 7676, anti-fraud on 443): self-registration with the face check,
 * certificate find-back, and the expired sign-in.
 */
public class WanScreensTest extends AppTestBase {

    private static final String MOBILE = "13800000001", NAME = "张三", ID_CARD = "110101199003071233";

    private String token;

    @Before
    public void signIn() throws Exception {
        server.server().start(443);
        // Every request the screens make carries this token, except in the expiry test.
        token = server.server().wan.login(MOBILE);
        openAuthMethodPage();
    }

    private void openAuthMethodPage() throws Exception {
        // Home event type 7 opens the auth-method page the later events act on.
        send(NativeRouter.kFlutterHomePageEvent, "{\"type\":7}");
    }

    private Activity authMethod(int type, String accessToken) throws Exception {
        send(NativeRouter.kFlutterAuthMethodPageEvent,
                "{\"type\":" + type + ",\"accessToken\":\"" + accessToken + "\",\"mobile\":\"" + MOBILE + "\"}");
        if (type == 0) {
            // Self-registration stores a ServiceCert preference when it starts. Waiting for it to
            // be non-empty keeps typing from running ahead of that start-up.
            host.await(() -> !AppShareUtil.getInfo(host.front(), "ServiceCert").isEmpty());
        }
        return host.front();
    }

    private void submit(String name, String idCard) {
        ((EditText) host.front().findViewById(R.id.et_findback_name)).setText(name);
        ((EditText) host.front().findViewById(R.id.et_findback_idCard)).setText(idCard);
        host.front().findViewById(R.id.btn_findback_submit).performClick();
        // Runs the queued main-looper work so any message dialog from the submit is already
        // showing.
        host.idle();
    }

    /** The message of the dialog the screen shows, then the dialog tapped away. */
    private String tips() {
        // tap returns the dialog it tapped, whose message is read afterwards.
        return message(tap(R.id.btn_ok));
    }

    /** A user the Signet service knows, whose activation code was used up. */
    private SignetStore.User knownUser(String idCard, String idCardType) {
        // The user already holds the identity, so registration takes the find-back path.
        return server.server().signet.addUser(null, NAME, MOBILE, idCard, idCardType, null);
    }

    @Test
    public void selfRegistrationChecksTheFaceThenIssuesWithTheActivationCode() throws Exception {
        Activity screen = authMethod(0, token);
        submit(NAME, ID_CARD);
        passLiveCheck();
        activateSignet(MOBILE, PIN);

        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1002, result.get("type"));
        Map<?, ?> user = (Map<?, ?>) result.get("wanUserInfo");
        // The msspId the WAN account got during registration must be the one the result page
        // reports.
        String msspId = server.server().wan.accounts.get(MOBILE).msspId;
        assertEquals(msspId, user.get("msspId"));
        assertEquals(NAME, user.get("name"));
        assertEquals(MOBILE, user.get("mobile"));
        SignetStore.User registered = server.server().signet.users.get(msspId);
        assertEquals(ID_CARD, registered.idCard);
        assertNotNull(registered.cert);
        // The screen is destroyed once the result page opens.
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void anIdentityHoldingACertificateIsFoundBackInstead() throws Exception {
        // Registering this identity reuses the known user: the same msspId comes back and is bound
        // to the WAN account.
        SignetStore.User known = knownUser(ID_CARD, "SF");
        authMethod(0, token);
        submit(NAME, ID_CARD);
        passLiveCheck();
        activateSignet(MOBILE, PIN);

        Map<?, ?> user = (Map<?, ?>) opened(NativeRouter.CERT_RESULT_PAGE).get("wanUserInfo");
        assertEquals(known.msspId, user.get("msspId"));
        assertEquals(NAME, user.get("name"));
        assertNotNull(known.cert);
        assertEquals(known.msspId, server.server().wan.accounts.get(MOBILE).msspId);
    }

    @Test
    public void aBadIdNumberAndAFaceUnlikeTheRecordAreRefusedWithTheirMessages() throws Exception {
        // A face unlike this identity's photo makes the live check fail.
        server.server().faces.addPhoto(ID_CARD, unlikePhoto());
        Activity screen = authMethod(0, token);

        // Empty name and invalid ID are refused before any live check runs.
        submit("", ID_CARD);
        assertEquals("姓名不能为空", tips());
        submit(NAME, "110101199003071234");
        assertEquals("请输入合法的证件号", tips());
        submit(NAME, ID_CARD);
        passLiveCheck();
        assertEquals("实名认证未通过", tips());
        assertFalse(screen.isFinishing());
        // The refused identity created no Signet user.
        assertTrue(server.server().signet.users.isEmpty());
    }

    @Test
    public void findBackSendsThePickedIdTypeAndRecoversTheCertificate() throws Exception {
        SignetStore.User known = knownUser("E12345678", "HZ");
        authMethod(1, token);
        host.front().findViewById(R.id.tv_findback_idCardType_select).performClick();
        // Item 1 must be the HZ type: only that type lets the later submit with the right name
        // find the user.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_select_data)).performItemClick(1);

        // A wrong name with the right number is refused as an unknown user.
        submit("李四", "E12345678");
        assertEquals("用户不存在", tips());
        submit(NAME, "E12345678");
        // This find-back path has no live check before activation.
        activateSignet(MOBILE, PIN);

        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1002, result.get("type"));
        Map<?, ?> user = (Map<?, ?>) result.get("wanUserInfo");
        assertEquals(known.msspId, user.get("msspId"));
        assertEquals(MOBILE, user.get("mobile"));
        assertNotNull(known.cert);
    }

    @Test
    public void findBackForANewPinTakesTheNameFromTheUserList() throws Exception {
        SignetStore.User user = signetUser(PIN);
        String oldCert = user.cert;
        // Common event 10011 with modeType 1 opens find-back for this msspId with the name filled
        // in.
        send(NativeRouter.kFlutterCommonEvent, "{\"type\":10011,\"modeType\":1,\"userInfo\":{\"accessToken\":\"" + token
                + "\",\"mobile\":\"" + MOBILE + "\",\"msspId\":\"" + user.msspId + "\"}}");
        EditText name = host.front().findViewById(R.id.et_findback_name);
        // The name is filled from the user list masked, and locked.
        assertEquals("*三", name.getText().toString());
        assertFalse(name.isEnabled());

        // The masked name is submitted as shown, yet the result carries the full name.
        submit("*三", ID_CARD);
        activateSignet(MOBILE, "a12345");

        Map<?, ?> result = (Map<?, ?>) opened(NativeRouter.CERT_RESULT_PAGE).get("wanUserInfo");
        assertEquals(user.msspId, result.get("msspId"));
        assertEquals(NAME, result.get("name"));
        // A new PIN issues a new certificate.
        assertNotEquals(oldCert, user.cert);
    }

    @Test
    public void anExpiredSignInEndsEitherScreenWithRootEventFour() throws Exception {
        // The auth-method page, which the expiry must also close.
        Activity container = host.front();
        authMethod(1, "expired");
        submit(NAME, ID_CARD);
        assertEquals("本次登录时效已到期，为了确保您的使用安全使用，请重新登录。", tips());
        // Expiry is reported to the root page as type 4 on both screens.
        assertEquals(4, reply(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(container.isDestroyed());

        // The page was destroyed, so it is reopened for the second run.
        openAuthMethodPage();
        container = host.front();
        authMethod(0, "expired");
        submit(NAME, ID_CARD);
        passLiveCheck();
        tips();
        assertEquals(4, reply(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(container.isDestroyed());
        // Expiry after the live check still never reaches the result page.
        assertNull(host.lastOpened(NativeRouter.CERT_RESULT_PAGE));
    }
}
