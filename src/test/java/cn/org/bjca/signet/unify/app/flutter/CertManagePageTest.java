/*
 * Drives the certificate management page's events against the server stores. manage opens the page
 * from home only when its channel has no listener, so later calls reuse the same page; it then
 * sends a JSON event whose type and raw member text are spliced together. Replies come on
 * kNativeManageCertificatePageEvent, and analysis sends type 0 with the user's certificate and
 * returns the reply's data. COSS users' certExpiry and certOnHold set the outcomes; Signet users
 * cover the fetch and delete types.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.util.Base64;

import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.activity.FindBackCertActivity;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.CossStore;
import stubserver.SignetStore;

import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterCertificateManagePageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeManageCertificatePageEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The certificate management page's events, from the page opened on the home page, and the
 * certificate result page it ends on, against the stand-in server.
 */
public class CertManagePageTest extends AppTestBase {

    /**
     * The DER encoding of the user's current certificate, in Base64 with no line breaks, is what
     * the page reports. It is read fresh on each call, so after an update it changes.
     */
    private static String base64(CossStore.User user) throws Exception {
        return Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP);
    }

    /** The home page opens certificate management, then the page sends type with the members. */
    private void manage(int type, String members) throws Exception {
        // Checking the listener avoids opening a second management page when a test calls manage
        // more than once.
        if (host.flutter.listenerCount(kFlutterCertificateManagePageEvent) == 0) {
            send(NativeRouter.kFlutterHomePageEvent, "{\"type\":0}");
        }
        // The comma goes in only when there are members, so manage(1, "") sends {"type":1}.
        send(kFlutterCertificateManagePageEvent, "{\"type\":" + type + (members.isEmpty() ? "" : ",") + members + "}");
    }

    private Map<?, ?> analysis(CossStore.User user) throws Exception {
        manage(0, "\"userCertInfo\":{\"SM2_SIGN_CERT\":\"" + base64(user) + "\"}," + lan(user));
        Map<Object, Object> analysed = reply(kNativeManageCertificatePageEvent);
        assertEquals(0, analysed.get("type"));
        return data(analysed);
    }

    @Test
    public void cossCertificateIsFetchedAndAnalysed() throws Exception {
        CossStore.User user = cossUser(false);

        // Type 9 fetches the COSS certificate and replies type 4, with SM2_SIGN_CERT equal to
        // base64(user).
        manage(9, lan(user));
        Map<Object, Object> fetched = reply(kNativeManageCertificatePageEvent);
        assertEquals(4, fetched.get("type"));
        assertEquals(base64(user), data(fetched).get("SM2_SIGN_CERT"));

        Map<?, ?> analysed = analysis(user);
        Map<?, ?> certInfo = (Map<?, ?>) analysed.get("certInfo");
        assertEquals("张三", certInfo.get("userName"));
        // The certificate serial number is expected as uppercase hex.
        assertEquals(user.cert.getSerialNumber().toString(16).toUpperCase(), certInfo.get("certSN"));
        assertEquals("", analysed.get("errCode"));
    }

    @Test
    public void cossPinIsChangedThenTheCertificateDeletedWithTheNewOne() throws Exception {
        CossStore.User user = cossUser(false);

        // Two PIN prompts are answered, 369258 first and PIN second; the reply has type 1 and
        // carries 369258 as pin.
        manage(1, lan(user));
        answerPin("369258");
        answerPin(PIN);
        Map<Object, Object> changed = reply(kNativeManageCertificatePageEvent);
        assertEquals(1, changed.get("type"));
        assertEquals("369258", data(changed).get("pin"));
        assertEquals("", data(changed).get("errCode"));

        // The delete with the old PIN fails and only toasts. The one with 369258 replies type 2
        // and leaves COSS with no users.
        String delete = "\"data\":{" + lan(user) + ",\"pin\":\"%s\"}";
        manage(3, String.format(delete, PIN));
        host.await(() -> ShadowToast.getLatestToast() != null);
        manage(3, String.format(delete, "369258"));
        assertEquals(2, reply(kNativeManageCertificatePageEvent).get("type"));
        assertTrue(CossApi.getInstance(host.front(), APP_ID, COSS_URL).getUserList(host.front()).getUserList().isEmpty());
    }

    @Test
    public void pinChangeStoresTheCertificateStateUnderTheIdTheAnalysisReads() throws Exception {
        CossStore.User expired = cossUser(false);
        // Forty days past expiry refuses the change after one prompt, with 89004041 and no pin,
        // and a later analysis reports the same code.
        expired.certExpiry = days(-40);
        manage(1, lan(expired));
        answerPin("369258");
        Map<Object, Object> refused = reply(kNativeManageCertificatePageEvent);
        assertEquals("89004041", data(refused).get("errCode"));
        assertNull(data(refused).get("pin"));
        dialogSaying("证书过期超过一个月，请去重新下载证书");
        assertEquals("89004041", analysis(expired).get("errCode"));

        CossStore.User held = cossUser(true);
        manage(1, lan(held));
        answerPin("369258");
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT);
        // Even with an empty userCertInfo, the analysis returns the 89003038 stored for the held
        // certificate during the PIN change.
        manage(0, "\"userCertInfo\":{}," + lan(held));
        assertEquals("89003038", data(reply(kNativeManageCertificatePageEvent)).get("errCode"));
    }

    @Test
    public void certificateIsUpdatedOrFoundStillInTheMaking() throws Exception {
        CossStore.User user = cossUser(false);
        // Type 8 with 20 days left replaces the certificate. Besides the reply, the page sends an
        // analysis (type 0) carrying the new serial.
        user.certExpiry = days(20);
        String old = base64(user);
        manage(8, "\"pin\":\"" + PIN + "\"," + lan(user));
        dialogSaying("更新证书成功");
        assertNotEquals(old, base64(user));
        assertEquals("", data(reply(kNativeManageCertificatePageEvent)).get("errCode"));
        Map<Object, Object> analysed = host.lastSent(kNativeManageCertificatePageEvent);
        assertEquals(0, analysed.get("type"));
        assertEquals(user.cert.getSerialNumber().toString(16).toUpperCase(), ((Map<?, ?>) data(analysed).get("certInfo")).get("certSN"));

        CossStore.User held = cossUser(true);
        // An update on a held certificate shows the not-imported dialog and replies type 1 with
        // 89003038.
        manage(8, "\"pin\":\"" + PIN + "\"," + lan(held));
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT);
        Map<Object, Object> waiting = reply(kNativeManageCertificatePageEvent);
        assertEquals(1, waiting.get("type"));
        assertEquals("89003038", data(waiting).get("errCode"));
    }

    @Test
    public void downloadEndsOnTheResultPageInPlaceOfTheManagePage() throws Exception {
        // nanoTime keeps the auth code from matching any user added earlier in the shared store.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        manage(7, "\"activeCode\":\"" + user.authCode + "\"," + SERVICE);
        answerPin(PIN);
        // A download replies type 2 and opens the result page with type 1000 and login params. The
        // auth method, identity verify and manage pages are closed, leaving the result page in
        // front.
        assertEquals(2, reply(kNativeManageCertificatePageEvent).get("type"));
        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1000, result.get("type"));
        Map<?, ?> login = (Map<?, ?>) result.get("autoLoginParams");
        assertEquals(user.msspId, login.get("msspId"));
        assertEquals(user.keyId, login.get("keyId"));
        assertEquals(APP_ID, login.get("appId"));
        assertEquals("[" + NativeRouter.AUTH_METHOD_PAGE + ", " + NativeRouter.IDENTITY_VERIFY_PAGE + ", "
                + NativeRouter.CERT_MANAGE_PAGE + "]", host.flutter.closedRoutes().toString());
        assertEquals("MyFlutterBoostActivity /certResultsPage", host.describeFront());

        // An unknown code ends on a result page of type 1004 with 89002001, reached
        // asynchronously, hence the wait.
        manage(7, "\"activeCode\":\"AC-UNKNOWN\"," + SERVICE);
        host.await(() -> host.lastOpened(NativeRouter.CERT_RESULT_PAGE).arguments().get("type").equals(1004));
        assertEquals("89002001", host.lastOpened(NativeRouter.CERT_RESULT_PAGE).arguments().get("errCode"));
    }

    @Test
    public void signetCertificateIsFetchedAndDeletedWithThePin() throws Exception {
        SignetStore.User user = signetUser();

        // Type 10 fetches the Signet certificate and replies type 5 with the user's cert.
        manage(10, "\"msspId\":\"" + user.msspId + "\"");
        Map<Object, Object> fetched = reply(kNativeManageCertificatePageEvent);
        assertEquals(5, fetched.get("type"));
        assertEquals(user.cert, data(fetched).get("SM2_SIGN_CERT"));

        // Deleting with a wrong PIN only toasts; SIGNET_PIN replies type 3 and leaves Signet with
        // no users.
        manage(4, "\"msspId\":\"" + user.msspId + "\",\"pin\":\"b99999\"");
        host.await(() -> ShadowToast.getLatestToast() != null);
        manage(4, "\"msspId\":\"" + user.msspId + "\",\"pin\":\"" + SIGNET_PIN + "\"");
        assertEquals(3, reply(kNativeManageCertificatePageEvent).get("type"));
        assertTrue(SignetApi.getInstance(host.front()).getUserList(host.front()).getUserList().isEmpty());
    }

    @Test
    public void signetPinChangeGoesToTheFindBackScreen() throws Exception {
        // Type 2 opens FindBackCertActivity with the msspId and token, reached asynchronously.
        manage(2, "\"accessToken\":\"T-1\",\"mobile\":\"13800000001\",\"msspId\":\"U-1\"");

        host.await(() -> host.front() instanceof FindBackCertActivity);
        assertEquals("U-1", host.front().getIntent().getStringExtra("msspId"));
        assertEquals("T-1", host.front().getIntent().getStringExtra("accessToken"));
    }
}
