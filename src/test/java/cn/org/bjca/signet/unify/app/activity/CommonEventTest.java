/*
 * Drives the Flutter common channel the way the Flutter side does: it sends JSON events through
 * `common` and reads replies from the native channel. Each event type maps to native work, such as
 * toasts and dialogs, config lookup, QR scanning, COSS and Signet certificate download, signing,
 * PIN change and delete, OCR, and page opening. Certificate tests also set the server record's
 * expiry or on-hold flag, then check the update prompt, the `certState` stored for the user and
 * whether the work continues after the user answers. Many checks count `flutterInbox` before and
 * after an action, to prove that a cancelled or failed step sends nothing back.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import cn.org.bjca.signet.component.ocr.CardCamera;
import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.unify.app.AppHost;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.FileUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.CossStore;
import stubserver.SignetStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.TestCa.verifies;

/**
 * The common channel (/flutter/commonEvent, MyFlutterBoostActivity) as the Flutter side uses it,
 * against the stand-in server, with the certificate-state prompts it rests on.
 */
public class CommonEventTest extends AppTestBase {

    /**
     * The all-zero success code that replies carry in `errCode`.
     */
    private static final String OK = "0x00000000";
    /**
     * Identity number entered on the find-back page; it must match the one the Signet user was
     * created with.
     */
    private static final String ID_CARD = "110101199003071233";
    /**
     * Events go out on `COMMON`; the app's answers come back on `NATIVE`.
     */
    private static final String COMMON = NativeRouter.kFlutterCommonEvent, NATIVE = NativeRouter.kNativeCommonEvent;

    private void common(String json) throws Exception {
        send(COMMON, json);
    }

    /** The app's own dialog (UnifyDialog), once showing, with its message. */
    private Dialog prompt(String message) {
        Dialog dialog = dialogWith(R.id.btn_ok);
        assertEquals(message, message(dialog));
        return dialog;
    }

    /** Taps the dialog's button with the label. */
    private void press(Dialog dialog, String label) {
        // The button is chosen by comparing the label with the OK button's text, so a label that
        // does not match always taps Cancel.
        tap(text(dialog, R.id.btn_ok).equals(label) ? R.id.btn_ok : R.id.btn_cancel);
    }

    /** Waits until the latest event sent on the common channel has the type. */
    private void awaitSent(int type) {
        // Replies arrive asynchronously, so this polls until the latest native message has the
        // wanted type rather than reading the first one.
        host.await(() -> type == (Integer) host.lastSent(NATIVE).get("type"));
    }

    /** The COSS arguments of an event for the user: service, user and PIN. */
    private static String coss(CossStore.User user, String pin) {
        // Produces a JSON fragment, not an object; callers wrap it with the type and braces.
        // `source` "s" comes back in replies, which lets tests tie an answer to its request.
        return lan(user) + ",\"pin\":\"" + pin + "\",\"source\":\"s\"";
    }

    /** The certificate state stored for the user, as the Flutter side asks for it. */
    private String askedCertState(CossStore.User user) throws Exception {
        // Type 10009 is answered with type 10006; an empty `certState` means no certificate
        // problem, as the update tests show after a successful update.
        common("{\"type\":10009,\"modeType\":3," + coss(user, "") + "}");
        Map<Object, Object> reply = reply(NATIVE);
        assertEquals(10006, reply.get("type"));
        return (String) data(reply).get("certState");
    }

    private void ocr(String card, int idPicType) throws Exception {
        // Builds a 600×400 card picture with the card text inside the given rectangle, and sends
        // it as JPEG. `NO_WRAP` keeps the Base64 free of line breaks, so it fits in one JSON
        // string.
        byte[] photo = CardCamera.jpeg(CardCamera.picture(600, 400, new Rect(60, 50, 540, 350), card, true), 600, 400);
        common("{\"type\":10018,\"idPicType\":" + idPicType + ",\"routeName\":\"/uploadIdCardPage\",\"base64Photo\":\""
                + Base64.encodeToString(photo, Base64.NO_WRAP) + "\"}");
    }

    @Test
    public void channelToastLoadingAndAlertsAnswerTheFlutterSide() throws Exception {
        // Type 9999 asks for the distribution channel.
        common("{\"type\":9999}");
        assertEquals("{channel=AppStore}", data(reply(NATIVE)).toString());
        common("{\"type\":10000,\"msg\":\"已保存\"}");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        common("{\"type\":10001}");
        // Type 10001 shows a progress dialog and type 10002 hides the same one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        common("{\"type\":10002}");
        assertFalse(loading.isShowing());

        common("{\"type\":10003,\"title\":\"提示\",\"msg\":\"网络异常\",\"actionTitle\":\"知道了\"}");
        // The alert is not shown at once, so the latest dialog is still the loading one until 100
        // ms pass.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        host.after(100);
        Dialog alert = prompt("网络异常");
        assertEquals("知道了", text(alert, R.id.btn_ok));
        tap(R.id.btn_ok);
        // The reply keeps the request's type 10003 and names the button that was pressed.
        assertEquals("{actionTitle=知道了, type=10003}", reply(NATIVE).toString());

        String twoActions = "{\"type\":10005,\"title\":\"拒签\",\"msg\":\"请输入原因\",\"hintText\":\"原因\","
                + "\"leftActionTitle\":\"提交\",\"rightActionTitle\":\"取消\"}";
        common(twoActions);
        host.after(100);
        Dialog input = prompt("请输入原因");
        ((EditText) input.findViewById(R.id.et_refuse_sign)).setText(" 金额有误 ");
        tap(R.id.btn_ok);
        assertEquals("{inputText=金额有误, actionTitle=提交, type=10004}", reply(NATIVE).toString());
        common(twoActions);
        host.after(100);
        prompt("请输入原因");
        tap(R.id.btn_cancel);
        assertEquals("{actionTitle=取消, type=10004}", reply(NATIVE).toString());
    }

    @Test
    public void theChannelGoesWithTheRootPageLeftAndComesWithTheNextOne() throws Exception {
        Activity root = host.front();
        for (int i = 0; i < 2; i++) {
            // Two Back presses exit the root page; destroying it must remove its common-channel
            // listener.
            root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        host.idle();
        assertTrue(root.isDestroyed());
        assertEquals(0, host.flutter.listenerCount(COMMON));

        // Lets the next launch pass the app's timing throttles; the new root activity registers
        // the listener again, exactly once.
        AppHost.throttlesPassed();
        host.launch();
        assertFalse(root == host.front());
        assertEquals(1, host.flutter.listenerCount(COMMON));
        common("{\"type\":9999}");
        assertEquals("{channel=AppStore}", data(reply(NATIVE)).toString());
    }

    @Test
    public void configComesFromTheBundledFileOrTheStoredEnvironment() throws Exception {
        // With no stored environment the bundled "Online" entry is used; storing `SERVER_ENV`
        // switches entries, and a name with no entry gives empty data.
        common("{\"type\":10004}");
        Map<?, ?> online = data(reply(NATIVE));
        assertEquals(10000, reply(NATIVE).get("type"));
        assertEquals("Online", online.get("explain"));
        assertEquals("YOUR_ONLINE_APP_ID", online.get("appId"));
        assertEquals("https://prod-sdk.server.example:8443/MSSPServer/", online.get("signetSdkUrl"));

        AppShareUtil.setInfo(host.front(), "SERVER_ENV", "Dev");
        common("{\"type\":10004}");
        Map<?, ?> dev = data(reply(NATIVE));
        assertEquals("YOUR_DEV_APP_ID", dev.get("appId"));
        assertEquals("http://dev-sdk.server.example:8080/MSSPServer/", dev.get("signetSdkUrl"));
        assertEquals("/handCertApi", dev.get("signetCloudH5Prefix"));

        AppShareUtil.setInfo(host.front(), "SERVER_ENV", "Staging");
        common("{\"type\":10004}");
        assertTrue(data(reply(NATIVE)).isEmpty());
    }

    @Test
    public void qrEventsEchoOrScanTheChannelCode() throws Exception {
        // The "sign" and "download" QR types are echoed back without opening the scanner.
        common("{\"type\":10006,\"modeType\":1,\"qrType\":\"sign\",\"source\":\"home\"}");
        assertEquals("{qrType=sign, source=home}", data(reply(NATIVE)).toString());
        common("{\"type\":10006,\"modeType\":3,\"qrType\":\"download\",\"source\":\"mine\"}");
        assertEquals("{qrType=download, source=mine}", data(reply(NATIVE)).toString());

        String code = "0123456789abcdef0123456789abcdef";
        common("{\"type\":10006,\"modeType\":1,\"qrType\":\"channel\",\"source\":\"home\"}");
        // A 32-character `longSignData` is accepted as the short code; one extra character makes
        // the code unrecognised and nothing is sent.
        scanQr("https://h5.server.example/s?longSignData=" + code);
        Map<Object, Object> scanned = reply(NATIVE);
        assertEquals(10002, scanned.get("type"));
        assertEquals(code, data(scanned).get("shortCode"));
        assertEquals("channel", data(scanned).get("qrType"));

        common("{\"type\":10006,\"modeType\":1,\"qrType\":\"channel\",\"source\":\"home\"}");
        scanQr("https://h5.server.example/s?longSignData=" + code + "0");
        assertEquals("无法识别此二维码格式", ShadowToast.getTextOfLatestToast());
        int sent = host.flutter.flutterInbox().size();
        ShadowToast.reset();
        common("{\"type\":10006,\"modeType\":1,\"qrType\":\"channel\",\"source\":\"home\"}");
        host.await(() -> host.front() instanceof QRScanActivity);
        // Leaving the scanner with Back sends no message and shows no toast, and control returns
        // to the Flutter page.
        host.front().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.after(300);
        assertEquals(sent, host.flutter.flutterInbox().size());
        assertNull(ShadowToast.getLatestToast());
        assertTrue(host.front() instanceof MyFlutterBoostActivity);
    }

    @Test
    public void authSignScanChecksThePinOfTheSigner() throws Exception {
        CossStore.User user = cossUser(false);
        String authSign = "{\"type\":10006,\"modeType\":3,\"qrType\":\"authSign\",\"authInfo\":{\"authorizerName\":\"王五\",\"authorizerId\":\"A9\"},";

        int sent = host.flutter.flutterInbox().size();
        // The PIN is checked before the scanner opens: a wrong PIN gives only a toast and no
        // reply.
        common(authSign + coss(user, "000000") + "}");
        scanQr("SD_J1");
        host.await(() -> "PIN码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, host.flutter.flutterInbox().size());
        common(authSign + coss(user, PIN) + "}");
        host.await(() -> host.front() instanceof QRScanActivity);
        assertEquals("即将代用 王五 授权的证书\n进行扫码签名", text(host.front(), R.id.scan_tips));
        scanQr("SD_J2");
        // Sorted through a `TreeMap` so the expected string does not depend on the map's iteration
        // order.
        assertEquals("{authorizerId=A9, errCode=0x00000000, errMsg=成功, qrType=authSign, signJobId=SD_J2, source=s}",
                new TreeMap<>(data(reply(NATIVE))).toString());
        assertEquals(sent + 1, host.flutter.flutterInbox().size());
    }

    @Test
    public void downloadingACossCertificateEndsOnTheResultPage() throws Exception {
        // `nanoTime` keeps the activation code unique between tests sharing a server.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // Type 10007 downloads a certificate with the activation code, asks for a PIN and ends on
        // the result page with auto-login arguments.
        common("{\"type\":10007,\"activeCode\":\"" + user.authCode + "\"," + SERVICE + "}");
        answerPin(PIN);
        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1000, result.get("type"));
        assertEquals(user.msspId, ((Map<?, ?>) result.get("autoLoginParams")).get("msspId"));
    }

    @Test
    public void cossChallengeSignDataAndAnalysedCertificate() throws Exception {
        CossStore.User user = cossUser(false);

        // Type 10014 with a PIN answers type 10010, carrying the sign result and the user info.
        common("{\"type\":10014," + coss(user, PIN) + "}");
        Map<Object, Object> challenge = reply(NATIVE);
        assertEquals(10010, challenge.get("type"));
        Map<?, ?> signResult = (Map<?, ?>) data(challenge).get("signResult");
        assertEquals(OK, signResult.get("errCode"));
        assertEquals(PIN, signResult.get("pin"));
        assertEquals(user.msspId, ((Map<?, ?>) data(challenge).get("userInfo")).get("msspID"));
        assertEquals("", askedCertState(user));

        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        common("{\"type\":10015,\"modeType\":3,\"signJobId\":\"" + job.id + "\"," + coss(user, PIN) + "}");
        Map<?, ?> signed = data(reply(NATIVE));
        assertEquals(OK, signed.get("errCode"));
        // The signature must verify against the user's certificate over the job's data, so the
        // server's record of the signing has to match the device's key.
        assertTrue(verifies(Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP), job.data, (String) signed.get("signature")));

        common("{\"type\":10010,\"modeType\":3," + coss(user, "") + "}");
        Map<Object, Object> analysed = reply(NATIVE);
        assertEquals(10005, analysed.get("type"));
        assertEquals("张三", data(analysed).get("userName"));
        // The reported certificate serial is the serial number in upper-case hexadecimal.
        assertEquals(user.cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT), data(analysed).get("certSN"));
        assertEquals("s", data(analysed).get("source"));
    }

    @Test
    public void updatedPinIsHandedBackAndDeleteChecksIt() throws Exception {
        CossStore.User user = cossUser(false);

        common("{\"type\":10011,\"modeType\":3," + coss(user, "") + "}");
        // Answers the two PIN prompts in the order the page asks for them; the reply hands back
        // the new PIN.
        answerPin("369258");
        answerPin(PIN);
        assertEquals("{pin=369258, errCode=, source=s}", data(reply(NATIVE)).toString());

        common("{\"type\":10012,\"modeType\":3," + coss(user, PIN) + "}");
        // Deleting with the old PIN fails with a toast and keeps the user; only the new PIN
        // removes it.
        host.await(() -> "PIN码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, CossApi.getInstance(host.front(), APP_ID, COSS_URL).getUserList(host.front()).getUserList().size());
        common("{\"type\":10012,\"modeType\":3," + coss(user, "369258") + "}");
        assertEquals("{source=s}", data(reply(NATIVE)).toString());
        assertTrue(CossApi.getInstance(host.front(), APP_ID, COSS_URL).getUserList(host.front()).getUserList().isEmpty());
    }

    @Test
    public void anExpiredCertificateIsUpdatedAndAnalysedAgain() throws Exception {
        CossStore.User user = cossUser(false);
        // Expired by one day, which is still within the updatable range.
        user.certExpiry = days(-1);

        common("{\"type\":10013,\"modeType\":3," + coss(user, PIN) + "}");
        assertEquals("{errCode=, source=s}", data(reply(NATIVE)).toString());
        // After the update, a type 10009 message carries the certificate info; its serial must
        // match the user's certificate.
        host.await(() -> host.lastSent(NATIVE).get("type").equals(10009));
        Map<?, ?> certInfo = (Map<?, ?>) data(host.lastSent(NATIVE)).get("certInfo");
        assertEquals(user.cert.getSerialNumber().toString(16).toUpperCase(Locale.ROOT), certInfo.get("certSN"));
        // The update moves the server expiry more than 300 days ahead.
        assertTrue(user.certExpiry.after(days(300)));
        prompt("更新证书成功");
        assertEquals("", askedCertState(user));
    }

    @Test
    public void signetAnalysedCertificateSignDataAndDeleteWithThePinCheck() throws Exception {
        SignetStore.User user = signetUser();
        String signet = "\"modeType\":1,\"msspId\":\"" + user.msspId + "\",\"source\":\"w\"";

        common("{\"type\":10010," + signet + "}");
        Map<?, ?> analysed = data(reply(NATIVE));
        assertEquals("张三", analysed.get("userName"));
        assertEquals("w", analysed.get("source"));
        // Passing the certificate explicitly yields the same analysis as looking it up by
        // `msspId`.
        common("{\"type\":10010,\"signCert\":\"" + user.cert + "\"," + signet + "}");
        assertEquals(analysed, data(reply(NATIVE)));

        SignetStore.SignJob job = server.server().signet.addSignJob(user.msspId, "B-1", "合同".getBytes());
        common("{\"type\":10015,\"signJobId\":\"" + job.id + "\",\"signId\":\"S1\",\"pin\":\"" + SIGNET_PIN + "\"," + signet + "}");
        Map<?, ?> signed = data(reply(NATIVE));
        assertEquals(OK, signed.get("errCode"));
        assertEquals("S1", signed.get("signId"));
        assertEquals(SIGNET_PIN, signed.get("pin"));
        assertTrue(verifies(user.cert, job.data, (String) signed.get("signature")));

        // A wrong Signet PIN gives its own toast and keeps the user; the right one deletes it.
        common("{\"type\":10012,\"pin\":\"b99999\"," + signet + "}");
        host.await(() -> "证书密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, SignetApi.getInstance(host.front()).getUserList(host.front()).getUserList().size());
        common("{\"type\":10012,\"pin\":\"" + SIGNET_PIN + "\"," + signet + "}");
        assertEquals("{source=w}", data(reply(NATIVE)).toString());
        assertTrue(SignetApi.getInstance(host.front()).getUserList(host.front()).getUserList().isEmpty());
    }

    @Test
    public void updatingTheSignetPinFindsTheCertificateBackOntoTheResultPage() throws Exception {
        // A Signet user who has no certificate on the device yet, so a type 10011 event goes to
        // the find-back page instead of a PIN change.
        SignetStore.User user = server.server().signet.addUser(null, "李四", "13800000002", ID_CARD, "SF", null);
        String token = server.server().wan.login(user.mobile);

        common("{\"type\":10011,\"modeType\":1,\"userInfo\":{\"accessToken\":\"" + token + "\",\"mobile\":\"" + user.mobile + "\"}}");
        Activity findBack = host.front();
        assertTrue(findBack instanceof FindBackCertActivity);
        ((EditText) findBack.findViewById(R.id.et_findback_name)).setText("李四");
        ((EditText) findBack.findViewById(R.id.et_findback_idCard)).setText(ID_CARD);
        findBack.findViewById(R.id.btn_findback_submit).performClick();
        activateSignet(user.mobile, SIGNET_PIN);

        host.await(() -> {
            // Advances the clock on each poll, because the result page only opens after delayed
            // steps.
            host.after(100);
            return host.lastOpened(NativeRouter.CERT_RESULT_PAGE) != null;
        });
        Map<String, Object> result = host.lastOpened(NativeRouter.CERT_RESULT_PAGE).arguments();
        assertEquals("{msspId=" + user.msspId + ", name=李四, mobile=" + user.mobile + "}", String.valueOf(result.get("wanUserInfo")));
        // The find-back page is destroyed once the result page opens.
        assertTrue(findBack.isDestroyed());
    }

    @Test
    public void webAndFlutterPagesOpenWithTheirArguments() throws Exception {
        String url = "https://h5.server.example/order?id=7";
        // Type 10016 opens the web page: plain values become intent extras, `applyInfo` is written
        // to `applyInfo.txt`, and the URL is loaded.
        common("{\"type\":10016,\"url\":\"" + url + "\",\"pin\":\"" + SIGNET_PIN + "\",\"msspId\":\"M1\",\"wanBaseUrl\":\"https://server.example:7676/ASMSServer\","
                + "\"accessToken\":\"T1\",\"isWanFirstSign\":true,\"applyInfo\":{\"name\":\"李四\"},\"configureInfo\":\"{}\",\"wanUserInfo\":\"{}\"}");
        Activity web = host.front();
        assertTrue(web instanceof WebViewNoPaperActivity);
        assertEquals("M1", web.getIntent().getStringExtra("msspId"));
        assertTrue(web.getIntent().getBooleanExtra("isWanFirstSign", false));
        assertEquals("{\"name\":\"李四\"}", FileUtil.readFromFile(web, "applyInfo.txt"));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // Type 10017 opens the named Flutter route with the remaining fields as its arguments.
        common("{\"type\":10017,\"routeName\":\"" + NativeRouter.ABOUT_PAGE + "\",\"from\":\"mine\"}");
        assertEquals("mine", host.lastOpened(NativeRouter.ABOUT_PAGE).arguments().get("from"));
        assertEquals("MyFlutterBoostActivity " + NativeRouter.ABOUT_PAGE, host.describeFront());
    }

    @Test
    public void idCardPhotosAreReadForTheRequestedSide() throws Exception {
        ocr(CardCamera.FRONT, 1);
        Map<Object, Object> front = reply(NATIVE);
        assertEquals(10012, front.get("type"));
        // The front side yields name and number; the back side yields the validity period.
        assertEquals("{idNumber=11010519491231002X, picType=1, realName=张三, routeName=/uploadIdCardPage}", new TreeMap<>(data(front)).toString());
        ocr(CardCamera.BACK, 2);
        assertEquals("2015.01.01-2035.01.01", data(reply(NATIVE)).get("fileValidity"));

        int sent = host.flutter.flutterInbox().size();
        // A back photo sent as picture type 1 (front) fails recognition, shows a prompt and sends
        // nothing.
        ocr(CardCamera.BACK, 1);
        prompt("识别失败请重新操作");
        tap(R.id.btn_ok);
        assertEquals(sent, host.flutter.flutterInbox().size());
    }

    @Test
    public void aCertificateNearExpiryIsMarkedAndUpdatedBeforeTheChallengeGoesBack() throws Exception {
        CossStore.User user = cossUser(false);
        // Ten days left counts as near expiry, so the challenge first prompts for an update and
        // marks the state.
        user.certExpiry = days(10);

        common("{\"type\":10014," + coss(user, PIN) + "}");
        Dialog update = prompt(UpdateCertUtils.ERR_MSG_CERT_CLOSE_TO_EXPIRE);
        assertEquals(UpdateCertUtils.certWillExpire, askedCertState(user));
        press(update, "去更新");
        prompt("更新证书成功");
        tap(R.id.btn_ok);
        // The challenge answer of type 10010 goes back only after the update succeeds and its
        // prompt is closed.
        awaitSent(10010);
        assertEquals(OK, ((Map<?, ?>) data(host.lastSent(NATIVE)).get("signResult")).get("errCode"));
        assertTrue(user.certExpiry.after(days(300)));
        assertEquals("", askedCertState(user));
    }

    @Test
    public void anExpiredCertificateStopsSigningUntilUpdated() throws Exception {
        CossStore.User user = cossUser(false);
        user.certExpiry = days(-1);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        String sign = "{\"type\":10015,\"modeType\":3,\"signJobId\":\"" + job.id + "\"," + coss(user, PIN) + "}";

        common(sign);
        Dialog update = prompt(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CAN_UPDATE);
        assertEquals(UpdateCertUtils.certExpiredToUpdate, askedCertState(user));
        int sent = host.flutter.flutterInbox().size();
        // Cancelling the update prompt sends nothing, so the sign request gets no answer.
        press(update, "取消");
        assertEquals(sent, host.flutter.flutterInbox().size());

        common("{\"type\":10014," + coss(user, PIN) + "}");
        press(prompt(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CAN_UPDATE), "去更新");
        // Updating from the expired state asks for the PIN, unlike the near-expiry case.
        answerPin(PIN);
        prompt("更新证书成功");
        tap(R.id.btn_ok);
        awaitSent(10010);
        assertEquals("", askedCertState(user));
        common(sign);
        // After the update the same sign request succeeds, with the renewed certificate.
        assertTrue(verifies(Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP), job.data, (String) data(reply(NATIVE)).get("signature")));
    }

    @Test
    public void aCertificateExpiredOverAMonthAsksForANewOneAndCanStillBeDeleted() throws Exception {
        CossStore.User user = cossUser(false);
        // Forty days past expiry cannot be updated: the update reply carries error 89004041 and a
        // prompt to download anew.
        user.certExpiry = days(-40);

        common("{\"type\":10013,\"modeType\":3," + coss(user, PIN) + "}");
        assertEquals("{errCode=89004041, source=s}", data(reply(NATIVE)).toString());
        prompt(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CANNOT_UPDATE);
        tap(R.id.btn_ok);
        common("{\"type\":10014," + coss(user, PIN) + "}");
        press(prompt(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CANNOT_UPDATE), "去下证");
        // "去下证" (download a new certificate) opens the scanner; the scanned `sUrl` comes back as
        // `serviceUrl` in a type 10002 message.
        scanQr("{\"sUrl\":\"" + COSS_URL + "\",\"outsideSUrl\":\"https://coss-out.server.example:7676\"}");
        awaitSent(10002);
        assertEquals(COSS_URL, data(host.lastSent(NATIVE)).get("serviceUrl"));
        assertEquals(UpdateCertUtils.certExpiredToReload, askedCertState(user));

        // Deletion still works in this state and is answered with type 10008.
        common("{\"type\":10012,\"modeType\":3," + coss(user, PIN) + "}");
        assertEquals(10008, reply(NATIVE).get("type"));
        assertTrue(CossApi.getInstance(host.front(), APP_ID, COSS_URL).getUserList(host.front()).getUserList().isEmpty());
    }

    @Test
    public void aCertificateNotYetMadeIsReportedUntilTheBackOfficeIssuesIt() throws Exception {
        // Passing true creates a certificate on hold; clearing `certOnHold` later lets the update
        // succeed.
        CossStore.User user = cossUser(true);

        common("{\"type\":10014," + coss(user, PIN) + "}");
        prompt(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT);
        tap(R.id.btn_ok);
        assertEquals(UpdateCertUtils.certNotImport, askedCertState(user));
        common("{\"type\":10013,\"modeType\":3," + coss(user, PIN) + "}");
        // The update reply carries error 89003038 while the certificate is on hold.
        assertEquals("{errCode=89003038, source=s}", data(reply(NATIVE)).toString());
        prompt(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT);
        tap(R.id.btn_ok);

        user.certOnHold = false;
        common("{\"type\":10013,\"modeType\":3," + coss(user, PIN) + "}");
        assertEquals("{errCode=, source=s}", data(reply(NATIVE)).toString());
        prompt("更新证书成功");
        assertEquals("", askedCertState(user));
    }

    @Test
    public void aCancelledPinEntryEndsSilently() throws Exception {
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        int sent = host.flutter.flutterInbox().size();

        // An empty PIN makes each request ask for one; cancelling must end silently.
        common("{\"type\":10014," + coss(user, "") + "}");
        answerPin(null);
        common("{\"type\":10015,\"modeType\":3,\"signJobId\":\"" + job.id + "\"," + coss(user, "") + "}");
        answerPin(null);
        // Waits a full second, so any delayed reply, dialog or toast would have shown by the
        // asserts.
        host.after(1000);
        assertEquals(sent, host.flutter.flutterInbox().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertNull(job.signature);
    }
}
