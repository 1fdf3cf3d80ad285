/*
 * Drives the Flutter-to-native events of the WAN and LAN login pages, the FAQ page and the
 * identity verification page through the AppTestBase fixture, and checks what native code sends
 * back or opens. Each test sends a JSON event with send on a Flutter channel. It answers any QR
 * scan or PIN prompt that follows with scanQr or answerPin, where a null PIN stands for a cancel.
 * It then checks the map that reply and data give for the matching native channel. Where a handler
 * opens the certificate result page instead of replying, awaitResultPage waits for it. Comparing
 * host.flutter.flutterInbox() sizes before and after a step is how the tests show that nothing
 * went to Flutter.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.WebViewPDFActivity;
import cn.org.bjca.signet.unify.app.flutter.lan.IdentityVerifyPage;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;

import com.chuanglan.shanyan_sdk.OneKeyLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.CossStore;

import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterLanLoginPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterWanLoginPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeLanLoginPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeWanLoginPageEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WAN and LAN login pages, the FAQ page and identity verification, as the Flutter side sends
 * their events, against the stand-in server.
 */
public class LoginPagesTest extends AppTestBase {

    /**
     * Waits until the most recently opened certificate result page carries the given type, then
     * returns that page's arguments. Only the last opening is checked, so an earlier page does not
     * satisfy a later call. For example, the 1000 page from a LAN download does not satisfy
     * awaitResultPage(1001), which waits for the next opening.
     */
    private Map<String, Object> awaitResultPage(int type) {
        // The null check runs first so the type lookup never happens before any result page
        // exists. equals compares against the boxed int, so the argument must be stored as an
        // Integer to match.
        host.await(() -> host.lastOpened(NativeRouter.CERT_RESULT_PAGE) != null
                && host.lastOpened(NativeRouter.CERT_RESULT_PAGE).arguments().get("type").equals(type));
        return host.lastOpened(NativeRouter.CERT_RESULT_PAGE).arguments();
    }

    /**
     * The WAN page scans on type 3 and the LAN page on type 0, and both reply type 0 with the
     * scanned code's fields. activeCode AC-7 and serviceOutsideUrl are not passed in here; only
     * sUrl is.
     */
    @Test
    public void bothLoginPagesScanTheServiceCode() throws Exception {
        send(kFlutterWanLoginPageEvent, "{\"type\":3}");
        scanQr(requestCode("\"sUrl\":\"" + COSS_URL + "\","));
        Map<Object, Object> wan = reply(kNativeWanLoginPageEvent);
        assertEquals(0, wan.get("type"));
        assertEquals("AC-7", data(wan).get("activeCode"));
        assertEquals(COSS_URL, data(wan).get("serviceUrl"));

        send(kFlutterLanLoginPageEvent, "{\"type\":0}");
        scanQr(requestCode("\"sUrl\":\"" + COSS_URL + "\","));
        Map<Object, Object> lan = reply(kNativeLanLoginPageEvent);
        assertEquals(0, lan.get("type"));
        assertEquals("https://out.example", data(lan).get("serviceOutsideUrl"));

        // The inbox size is taken before scanning a code without an sUrl. The final assertion then
        // shows that such a code only raises a toast and sends Flutter nothing.
        int sent = host.flutter.flutterInbox().size();
        send(kFlutterLanLoginPageEvent, "{\"type\":0}");
        scanQr(requestCode(""));
        assertEquals("二维码中sUrl为空", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, host.flutter.flutterInbox().size());
    }

    /**
     * WAN type 4 puts the FAQ Flutter page in front. On that page, type 0 opens WebViewPDFActivity
     * titled with the title sent, and type 1 opens the about page with the app version.
     */
    @Test
    public void faqOpensFromWanLoginWithTheManualAndAbout() throws Exception {
        send(kFlutterWanLoginPageEvent, "{\"type\":4}");
        assertEquals("MyFlutterBoostActivity /FAQPage", host.describeFront());

        send(NativeRouter.kFlutterFAQPageEvent, "{\"type\":0,\"title\":\"用户手册\"}");
        // The PDF viewer is waited for until it reaches the front, before its title view is read.
        host.await(() -> host.front() instanceof WebViewPDFActivity);
        assertEquals("用户手册", text(host.front(), R.id.area_title));

        send(NativeRouter.kFlutterFAQPageEvent, "{\"type\":1}");
        assertEquals("1.1.0", host.lastOpened(NativeRouter.ABOUT_PAGE).arguments().get("appVersion"));
    }

    /**
     * A fresh user is made with a nanoTime-based active code so it cannot clash with users from
     * other tests. Cancelling the PIN on WAN (type 9) replies type 2 with errCode 0x11000001,
     * while the same cancel on LAN (type 8) sends Flutter nothing.
     */
    @Test
    public void bothLoginPagesDownloadACertificateAndOnlyWanReportsTheCancel() throws Exception {
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // The %d slot takes the event type, so one template serves both pages: 9 for WAN, 8 for
        // LAN.
        String download = "{\"type\":%d,\"activeCode\":\"" + user.authCode + "\"," + SERVICE + "}";
        send(kFlutterWanLoginPageEvent, String.format(download, 9));
        answerPin(null);
        Map<Object, Object> cancelled = reply(kNativeWanLoginPageEvent);
        assertEquals(2, cancelled.get("type"));
        assertEquals("0x11000001", data(cancelled).get("errCode"));

        int sent = host.flutter.flutterInbox().size();
        send(kFlutterLanLoginPageEvent, String.format(download, 8));
        answerPin(null);
        assertEquals(sent, host.flutter.flutterInbox().size());

        // With the PIN given, the LAN download opens a result page of type 1000 whose
        // autoLoginParams hold the user's msspId.
        send(kFlutterLanLoginPageEvent, String.format(download, 8));
        answerPin(PIN);
        assertEquals(user.msspId, ((Map<?, ?>) awaitResultPage(1000).get("autoLoginParams")).get("msspId"));
        // A second WAN download with the active code that has just succeeded ends on a result page
        // of type 1001 with errCode 89002001.
        send(kFlutterWanLoginPageEvent, String.format(download, 9));
        Map<String, Object> refused = awaitResultPage(1001);
        assertEquals("89002001", refused.get("errCode"));
    }

    /**
     * WAN type 10 replies type 1 with a deviceInfo map. In it, imei and imsi must be equal and
     * present, and a device name must be set.
     */
    @Test
    public void wanLoginHandsOutTheDeviceInfo() throws Exception {
        send(kFlutterWanLoginPageEvent, "{\"type\":10}");

        Map<Object, Object> device = reply(kNativeWanLoginPageEvent);
        assertEquals(1, device.get("type"));
        Map<?, ?> info = (Map<?, ?>) data(device).get("deviceInfo");
        assertEquals("1.1.0", info.get("appVersion"));
        assertEquals(info.get("imei"), info.get("imsi"));
        assertNotNull(info.get("imei"));
        assertNotNull(info.get("deviceName"));
    }

    /**
     * One-key login on WAN type 12. Without a line number on the phone, the reply carries code
     * 1001 and operSystem Android, and no login screen is awaited.
     */
    @Test
    public void oneKeyLoginGivesTheCarrierTokenOrTheOtherWay() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        send(kFlutterWanLoginPageEvent, "{\"type\":12}");
        Map<?, ?> noNumber = data(reply(kNativeWanLoginPageEvent));
        assertEquals(1001, noNumber.get("code"));
        assertEquals("Android", noNumber.get("operSystem"));

        // Giving Robolectric's TelephonyManager shadow a line number is what lets the next type 12
        // request reach OneKeyLoginActivity.
        shadowOf(telephony).setLine1Number("13800138000");
        send(kFlutterWanLoginPageEvent, "{\"type\":12}");
        host.await(() -> host.front() instanceof OneKeyLoginActivity);
        // Clicking the login button replies type 3 with code 1000, a 32-character lowercase hex
        // result, device info and operSystem.
        host.front().findViewById(OneKeyLoginActivity.LOGIN_BUTTON_ID).performClick();
        Map<Object, Object> login = reply(kNativeWanLoginPageEvent);
        assertEquals(3, login.get("type"));
        assertEquals(1000, data(login).get("code"));
        assertTrue(((String) data(login).get("result")).matches("[0-9a-f]{32}"));
        assertEquals("1.1.0", ((Map<?, ?>) data(login).get("deviceInfo")).get("appVersion"));
        assertEquals("Android", data(login).get("operSystem"));

        send(kFlutterWanLoginPageEvent, "{\"type\":12}");
        host.await(() -> host.front() instanceof OneKeyLoginActivity);
        // The other-way option is taken as the last child of the login button's parent layout, so
        // this step depends on that child order. Clicking it replies type 4 with empty data.
        LinearLayout page = (LinearLayout) host.front().findViewById(OneKeyLoginActivity.LOGIN_BUTTON_ID).getParent();
        page.getChildAt(page.getChildCount() - 1).performClick();
        Map<Object, Object> other = reply(kNativeWanLoginPageEvent);
        assertEquals(4, other.get("type"));
        assertTrue(data(other).isEmpty());
    }

    /**
     * LAN type 7 replies type 1 with a user list. The first entry's key is msspID, with a capital
     * ID, unlike the msspId used elsewhere.
     */
    @Test
    public void lanLoginListsTheUsersAndSignsInWithTheCertificate() throws Exception {
        CossStore.User user = cossUser(false);
        send(kFlutterLanLoginPageEvent, "{\"type\":7," + SERVICE + "}");
        Map<Object, Object> users = reply(kNativeLanLoginPageEvent);
        assertEquals(1, users.get("type"));
        List<?> list = (List<?>) data(users).get("userList");
        assertEquals(user.msspId, ((Map<?, ?>) list.get(0)).get("msspID"));

        // LAN type 1 with the user's data prompts for a PIN, then replies type 2 echoing the PIN.
        send(kFlutterLanLoginPageEvent, "{\"type\":1,\"data\":{" + lan(user) + "}}");
        answerPin(PIN);
        Map<Object, Object> login = reply(kNativeLanLoginPageEvent);
        assertEquals(2, login.get("type"));
        assertEquals(PIN, data(login).get("pin"));
        // The expected accessToken is read from CoreDataBaseDao under the user's msspId, APP_ID
        // and _TOKEN. An empty certState afterwards means no certificate error is recorded.
        String token = CoreDataBaseDao.getDaoInstance(host.front()).getInfo(user.msspId, APP_ID, "_TOKEN");
        assertEquals(token, ((Map<?, ?>) data(login).get("userInfo")).get("accessToken"));
        assertEquals("", certState(user));
    }

    @Test
    public void lanLoginWaitsForACertificateNotYetMade() throws Exception {
        // An empty msspID is refused with a toast asking to choose an account first.
        send(kFlutterLanLoginPageEvent, "{\"type\":1,\"data\":{" + SERVICE + ",\"userInfo\":{\"msspID\":\"\"}}}");
        assertEquals("请先选择要登录的账号", ShadowToast.getTextOfLatestToast());

        CossStore.User held = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // With certOnHold set, the type 8 download still opens a 1000 result page, but with
        // errCode 89003038. A login then shows the not-imported dialog, which is dismissed with
        // OK.
        held.certOnHold = true;
        send(kFlutterLanLoginPageEvent, "{\"type\":8,\"activeCode\":\"" + held.authCode + "\"," + SERVICE + "}");
        answerPin(PIN);
        assertEquals("89003038", awaitResultPage(1000).get("errCode"));
        String login = "{\"type\":1,\"data\":{" + lan(held) + "}}";
        send(kFlutterLanLoginPageEvent, login);
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT).findViewById(R.id.btn_ok).performClick();

        // Clearing certOnHold and sending the same login again now reaches the PIN prompt, replies
        // type 2 and leaves the user with a certificate.
        held.certOnHold = false;
        send(kFlutterLanLoginPageEvent, login);
        answerPin(PIN);
        assertEquals(2, reply(kNativeLanLoginPageEvent).get("type"));
        assertNotNull(held.cert);
    }

    @Test
    public void lanLoginOpensStudentRegistrationAndGoesToWanMode() throws Exception {
        // LAN type 4 opens the student registration Flutter page. Type 5 then closes exactly that
        // route, reopens the root page, and tells Flutter type 0 on the root page channel.
        send(kFlutterLanLoginPageEvent, "{\"type\":4}");
        assertEquals("MyFlutterBoostActivity /lanStudentRegisterPage", host.describeFront());

        send(kFlutterLanLoginPageEvent, "{\"type\":5}");
        assertEquals(0, reply(NativeRouter.kNativeRootPageEvent).get("type"));
        assertEquals("[" + NativeRouter.STUDENT_REGISTER_PAGE + "]", host.flutter.closedRoutes().toString());
        assertEquals("MyFlutterBoostActivity /rootPage", host.describeFront());
    }

    @Test
    public void identityVerificationRequestsTheCertificateOrReportsTheCancel() throws Exception {
        // A cancelled PIN is reported on the auth method page channel, not the identity verify
        // channel, as type 1 with errCode 0x11000001. A given PIN opens a 1000 result page with
        // the user's keyId, sends msspId on the LAN login channel and closes the identity verify
        // route.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // The page singleton is opened directly, not through a Flutter event, with the user's
        // mobile, active code and msspId before any request is sent.
        IdentityVerifyPage.getInstance().open(user.mobile, user.authCode, user.msspId);
        String request = "{\"type\":0,\"activeCode\":\"" + user.authCode + "\"," + SERVICE + "}";

        send(NativeRouter.kFlutterIdentityVerifyPageEvent, request);
        answerPin(null);
        Map<Object, Object> cancelled = reply(NativeRouter.kNativeAuthMethodPageEvent);
        assertEquals(1, cancelled.get("type"));
        assertEquals("0x11000001", data(cancelled).get("errCode"));

        send(NativeRouter.kFlutterIdentityVerifyPageEvent, request);
        answerPin(PIN);
        Map<?, ?> autoLogin = (Map<?, ?>) awaitResultPage(1000).get("autoLoginParams");
        assertEquals(user.keyId, autoLogin.get("keyId"));
        assertEquals(user.msspId, data(host.lastSent(kNativeLanLoginPageEvent)).get("msspId"));
        assertTrue(host.flutter.closedRoutes().contains(NativeRouter.IDENTITY_VERIFY_PAGE));
    }
}
