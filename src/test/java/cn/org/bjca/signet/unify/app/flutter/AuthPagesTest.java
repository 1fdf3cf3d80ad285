/*
 * Drives the authorization pages through Flutter events on NativeRouter channels. Each test first
 * sends a home page event that opens the page under test, then sends that page's events. It reads
 * back native replies, the routes the host opened or closed, toasts and dialogs. resultPageAfter
 * and finishWith note how many routes were open before acting, then look for the result page at
 * that index once it appears. COSS users come from the server store, and their certExpiry and
 * certOnHold fields set the certificate state each flow meets.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;

import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.CollectInfoActivity;
import cn.org.bjca.signet.unify.app.activity.FindBackCertActivity;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import stubserver.CossStore;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The authorization pages: the authentication method (WAN screens, LAN auth-code scan, COSS
 * certificate download), the authorization management (send and notice pages, proxy QR sign) and
 * the authorization send page (date picker, challenge sign), each reached from the home page.
 */
public class AuthPagesTest extends AppTestBase {

    /**
     * These are short names for the four channels that the Flutter pages under test send on.
     */
    private static final String HOME = NativeRouter.kFlutterHomePageEvent;
    private static final String METHOD = NativeRouter.kFlutterAuthMethodPageEvent;
    private static final String MANAGE = NativeRouter.kFlutterAuthorizationManagePageEvent;
    private static final String SEND = NativeRouter.kFlutterAuthorizationSendPageEvent;

    /**
     * opened must be counted before the action that opens the result page; a later count would
     * point past it and the wait would never end.
     */
    private Map<String, Object> resultPageAfter(int opened) {
        host.await(() -> host.flutter.openedRoutes().size() > opened);
        assertEquals(NativeRouter.CERT_RESULT_PAGE, host.flutter.openedRoutes().get(opened).pageName());
        return host.flutter.openedRoutes().get(opened).arguments();
    }

    /**
     * Builds the result intent a WAN screen hands back, with the given errCode. Finishing the
     * screen delivers it to the caller, which opens the result page.
     */
    private Map<String, Object> finishWith(Activity screen, String errCode) {
        int opened = host.flutter.openedRoutes().size();
        screen.setResult(Activity.RESULT_OK, new Intent().putExtra("errCode", errCode).putExtra("errMsg", "msg")
                .putExtra("msspId", "U1").putExtra("name", "张三").putExtra("mobile", "13800000001"));
        screen.finish();
        return resultPageAfter(opened);
    }

    @Test
    public void authMethodOpensTheWanScreensForTheirResult() throws Exception {
        send(HOME, "{\"type\":7}");
        assertNotNull(host.lastOpened(NativeRouter.AUTH_METHOD_PAGE));

        // Type 0 opens CollectInfoActivity with the token and mobile. An errCode of 0x00000000
        // becomes result type 1002 carrying wanUserInfo; any other errCode becomes 1003 with that
        // errCode.
        send(METHOD, "{\"type\":0,\"accessToken\":\"T1\",\"mobile\":\"13800000001\"}");
        Activity collect = host.front();
        assertTrue(collect instanceof CollectInfoActivity);
        assertEquals("T1", collect.getIntent().getStringExtra("accessToken"));
        assertEquals("13800000001", collect.getIntent().getStringExtra("mobile"));
        Map<String, Object> success = finishWith(collect, "0x00000000");
        assertEquals(1002, success.get("type"));
        assertEquals("U1", ((Map<?, ?>) success.get("wanUserInfo")).get("msspId"));

        send(METHOD, "{\"type\":1,\"accessToken\":\"T2\",\"mobile\":\"13800000002\"}");
        Activity findBack = host.front();
        assertTrue(findBack instanceof FindBackCertActivity);
        assertEquals("T2", findBack.getIntent().getStringExtra("accessToken"));
        Map<String, Object> failure = finishWith(findBack, "0x80001010");
        assertEquals(1003, failure.get("type"));
        assertEquals("0x80001010", failure.get("errCode"));
    }

    @Test
    public void authMethodScansTheLanAuthCode() throws Exception {
        send(HOME, "{\"type\":7}");
        send(METHOD, "{\"type\":2}");
        // The scanned JSON carries sUrl, outsideSUrl and an encoded payload o of type ACTIVEUSER;
        // the reply maps them to serviceUrl, serviceOutsideUrl and activeCode.
        scanQr("{\"sUrl\":\"" + COSS_URL + "\",\"outsideSUrl\":\"https://coss-out.example\",\"o\":\""
                + encoded("{\"type\":\"ACTIVEUSER\",\"data\":\"AC-42\"}") + "\"}");

        Map<Object, Object> reply = reply(NativeRouter.kNativeAuthMethodPageEvent);
        assertEquals(0, reply.get("type"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertEquals("AC-42", data.get("activeCode"));
        assertEquals(COSS_URL, data.get("serviceUrl"));
        assertEquals("https://coss-out.example", data.get("serviceOutsideUrl"));
    }

    private void download(String activeCode) throws Exception {
        // Type 3 downloads the certificate for the active code at the service named by SERVICE.
        send(METHOD, "{\"type\":3,\"activeCode\":\"" + activeCode + "\"," + SERVICE + "}");
    }

    @Test
    public void authMethodDownloadsTheCertificateAndReportsACancelANotYetMadeAndARefusal() throws Exception {
        send(HOME, "{\"type\":7}");
        // A known auth code plus the PIN issues a certificate; the result page gets type 1000 with
        // the user's msspId, and the auth method page is closed.
        CossStore.User user = server.coss().addUser("AC-1", "张三", "13800000001");
        int opened = host.flutter.openedRoutes().size();
        download(user.authCode);
        answerPin(PIN);
        Map<String, Object> issued = resultPageAfter(opened);
        assertEquals(1000, issued.get("type"));
        assertEquals(user.msspId, ((Map<?, ?>) issued.get("autoLoginParams")).get("msspId"));
        assertNotNull(user.cert);
        assertTrue(host.flutter.closedRoutes().contains(NativeRouter.AUTH_METHOD_PAGE));

        download(server.coss().addUser("AC-2", "李四", "13800000002").authCode);
        // Answering the PIN prompt with null cancels, and the page is told by reply type 1 with
        // errCode 0x11000001.
        answerPin(null);
        Map<Object, Object> cancel = reply(NativeRouter.kNativeAuthMethodPageEvent);
        assertEquals(1, cancel.get("type"));
        assertEquals("0x11000001", ((Map<?, ?>) cancel.get("data")).get("errCode"));

        CossStore.User waiting = server.coss().addUser("AC-3", "王五", "13800000003");
        // With certOnHold set, the result page carries 89003038, and the same code is stored under
        // CERT_NOT_IMPORT.
        waiting.certOnHold = true;
        opened = host.flutter.openedRoutes().size();
        download(waiting.authCode);
        answerPin(PIN);
        assertEquals("89003038", resultPageAfter(opened).get("errCode"));
        assertEquals("89003038", AppShareUtil.getInfo(host.front(), "CERT_NOT_IMPORT"));

        opened = host.flutter.openedRoutes().size();
        // An unknown code is refused before any PIN prompt, so no answerPin is needed; the result
        // page gets type 1001 with errCode 89002001.
        download("AC-UNKNOWN");
        Map<String, Object> refused = resultPageAfter(opened);
        assertEquals(1001, refused.get("type"));
        assertEquals("89002001", refused.get("errCode"));
    }

    @Test
    public void authManageOpensTheSendAndNoticePages() throws Exception {
        send(HOME, "{\"type\":2}");
        assertNotNull(host.lastOpened(NativeRouter.AUTH_MANAGE_PAGE));

        // Type 0 opens the originating page and registers exactly one send-page listener; type 1
        // opens the notice page and makes it NativeRouter.currentPage.
        send(MANAGE, "{\"type\":0}");
        assertNotNull(host.lastOpened(NativeRouter.ORIGINATING_AUTH_PAGE));
        assertEquals(1, host.flutter.listenerCount(SEND));
        send(MANAGE, "{\"type\":1}");
        assertNotNull(host.lastOpened(NativeRouter.AUTH_NOTICE_PAGE));
        assertEquals(NativeRouter.AUTH_NOTICE_PAGE, NativeRouter.currentPage);
    }

    /**
     * Type 2 carries the authorizer and the PIN, and the scan follows; the string returned is
     * compared with the proxy prompt text.
     */
    private String proxySign(CossStore.User user, String pin, String code) throws Exception {
        send(MANAGE, "{\"type\":2,\"authorizerName\":\"李四\",\"authorizerId\":\"A-9\",\"pin\":\"" + pin + "\"," + lan(user) + "}");
        return scanQr(code);
    }

    @Test
    public void proxyQrSignChecksThePinOverEachFormOfCode() throws Exception {
        CossStore.User user = cossUser(false);
        String job = server.coss().addSignJob("U-AUTHORIZER", "授权合同".getBytes()).id;
        send(HOME, "{\"type\":2}");
        // These are three forms of the same job id: bare, an encoded JSON with data, and full JSON
        // with sUrl and encoded o. Each must reply type 0 with authorizerId and signJobId.
        String[] codes = {job, encoded("{\"data\":\"" + job + "\"}"),
                "{\"sUrl\":\"" + COSS_URL + "\",\"o\":\"" + encoded("{\"data\":\"" + job + "\"}") + "\"}"};
        for (String code : codes) {
            assertEquals("即将代用 李四 授权的证书\n进行扫码签名", proxySign(user, PIN, code));
            Map<Object, Object> reply = reply(NativeRouter.kNativeAuthorizationManagePageEvent);
            assertEquals(0, reply.get("type"));
            assertEquals("A-9", ((Map<?, ?>) reply.get("data")).get("authorizerId"));
            assertEquals(job, ((Map<?, ?>) reply.get("data")).get("signJobId"));
        }

        // The toast count is taken first, so the wait ends on the wrong-PIN toast and not on an
        // older toast.
        int toasts = ShadowToast.shownToastCount();
        proxySign(user, "000000", job);
        host.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("PIN码错误", ShadowToast.getTextOfLatestToast());
        // A code whose JSON lacks sUrl is rejected with a toast and no reply.
        proxySign(user, PIN, "{\"o\":\"" + encoded("{\"data\":\"" + job + "\"}") + "\"}");
        assertEquals("二维码中sUrl为空", ShadowToast.getTextOfLatestToast());
        host.settle(200);
        // Three replies means only the three good scans answered; the wrong PIN and the missing
        // sUrl sent nothing.
        assertEquals(3, sentCount(NativeRouter.kNativeAuthorizationManagePageEvent));
    }

    private void toSendPage() throws Exception {
        send(HOME, "{\"type\":2}");
        send(MANAGE, "{\"type\":0}");
    }

    @Test
    public void authSendPicksATimeFromOneMinuteOnToTheLastDayAllowed() throws Exception {
        toSendPage();
        // asked is read before sending, so the earliest selectable time must fall between one
        // minute after asked and one minute after now.
        long asked = System.currentTimeMillis();
        send(SEND, "{\"type\":0}");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = find(picker.getWindow().getDecorView(), DatePicker.class).get(0);
        assertTrue(date.getMinDate() >= asked + 60000 && date.getMinDate() <= System.currentTimeMillis() + 60000);
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(date.getMaxDate());
        assertEquals("2031-12-28", new SimpleDateFormat("yyyy-MM-dd").format(last.getTime()));
        // A second type 0 while the picker is open shows no new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        send(SEND, "{\"type\":0}");
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Confirming replies type 0 with the earliest time cut to the minute, so seconds are
        // always 00.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<Object, Object> reply = reply(NativeRouter.kNativeAuthorizationSendPageEvent);
        assertEquals(0, reply.get("type"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(new Date(date.getMinDate())),
                ((Map<?, ?>) reply.get("data")).get("date"));
    }

    private void confirm(CossStore.User user, String pin) throws Exception {
        send(SEND, "{\"type\":1,\"pin\":\"" + pin + "\"," + lan(user) + "}");
    }

    @Test
    public void authSendConfirmsByChallengeSignUnderEachCertificateState() throws Exception {
        CossStore.User user = cossUser(false);
        toSendPage();
        // A valid certificate is challenge-signed at once, giving reply type 1 with an empty
        // state.
        confirm(user, PIN);
        assertEquals(1, reply(NativeRouter.kNativeAuthorizationSendPageEvent).get("type"));
        assertEquals("", certState(user));

        // near expiry: the update prompt (its action on the sure button), the certificate renewed, then the reply
        user.certExpiry = days(20);
        // With 20 days left the update prompt shows and 0x82400001 is recorded. Its ok button
        // renews the certificate, and the ok on the success dialog sends the reply and clears the
        // state.
        confirm(user, PIN);
        Dialog prompt = dialogWith(R.id.btn_ok);
        assertEquals("经过检测，当前证书有效期不足一个月，请进行更新。", message(prompt));
        assertEquals("0x82400001", certState(user));
        prompt.findViewById(R.id.btn_ok).performClick();
        dialogSaying("更新证书成功");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, reply(NativeRouter.kNativeAuthorizationSendPageEvent).get("type"));
        assertEquals("", certState(user));
        assertTrue(user.certExpiry.after(days(300)));

        // One day past expiry gives 89004042. Forty days past gives 89004041 with the message
        // telling the user to download again.
        user.certExpiry = days(-1);
        confirm(user, PIN);
        host.await(() -> "89004042".equals(certState(user)));
        assertEquals("签名失败，当前证书已过期。", message(dialogWith(R.id.btn_ok)));
        user.certExpiry = days(-40);
        confirm(user, PIN);
        host.await(() -> "89004041".equals(certState(user)));
        assertEquals("签名失败，当前证书已过期且无法更新，请重新下证。", message(dialogWith(R.id.btn_ok)));

        // A certificate on hold stops the signing with 89003038.
        CossStore.User waiting = cossUser(true);
        confirm(waiting, PIN);
        host.await(() -> "89003038".equals(certState(waiting)));
        assertEquals("证书尚未生成，请等待证书导入", message(dialogWith(R.id.btn_ok)));

        // With a valid expiry, a wrong PIN shows the error dialog and an empty PIN asks again,
        // where null cancels. Neither changes the stored state, and the count of two shows neither
        // sent a reply.
        user.certExpiry = days(365);
        confirm(user, "000000");
        dialogSaying("PIN码错误");
        confirm(user, "");
        answerPin(null);
        host.settle(200);
        assertEquals("89004041", certState(user));
        assertEquals(2, sentCount(NativeRouter.kNativeAuthorizationSendPageEvent));
    }
}
