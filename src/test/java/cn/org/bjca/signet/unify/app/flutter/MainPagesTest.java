/*
 * Sends root page, tab bar, home and mine page events the way Flutter does, and checks the
 * replies, routes, dialogs and toasts native code produces. Users come from the CossStore and
 * SignetStore held by server, and certificate conditions are set by editing those user objects,
 * such as certExpiry. The resulting state is read back with certState. Dialogs are found by their
 * message with dialogSaying and dismissed with R.id.btn_ok or R.id.btn_cancel. PIN prompts are
 * answered with answerPin, where null cancels.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.util.Base64;

import cn.org.bjca.signet.component.seal.activity.SignetSealActivity;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.StudentActivity;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubserver.CossStore;
import stubserver.SignetStore;

import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterHomePageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterMainTabBarPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterMinePageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kFlutterRootPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeHomePageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeMainTabBarPageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeMinePageEvent;
import static cn.org.bjca.signet.unify.app.flutter.NativeRouter.kNativeRootPageEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The root page, tab bar, home and mine page events as the Flutter side sends them, against the
 * stand-in server.
 */
public class MainPagesTest extends AppTestBase {

    /** The seal board in front: a word written and confirmed. */
    private void writeSeal() {
        // The seal board is opened by the event the caller has just sent, so it is waited for
        // before signing.
        host.await(() -> host.front() instanceof SignetSealActivity);
        signBoard(host.front());
        // idle runs pending main-looper work so the signing result is handled before the caller
        // reads the reply.
        host.idle();
    }

    /**
     * Home type 0 opens the certificate manage page. Root type 1 then closes it, reopens the root
     * page and replies type 0. That gives three opened routes: the initial root page, the manage
     * page and the root page again.
     */
    @Test
    public void updateRootPageClosesTheCurrentPageAndReopensTheRoot() throws Exception {
        send(kFlutterHomePageEvent, "{\"type\":0}");
        send(kFlutterRootPageEvent, "{\"type\":1}");

        assertEquals(0, reply(kNativeRootPageEvent).get("type"));
        assertEquals("[" + NativeRouter.CERT_MANAGE_PAGE + "]", host.flutter.closedRoutes().toString());
        assertEquals(3, host.flutter.openedRoutes().size());
        assertEquals("MyFlutterBoostActivity /rootPage", host.describeFront());
    }

    @Test
    public void accountInfoOfAStudentOpensTheStudentHome() throws Exception {
        // Root type 0 with modeType 4 and studentInfo starts StudentActivity. The activity greets
        // the student by name and stores accessToken T-1 under STUDENT_TOKEN through AppShareUtil.
        send(kFlutterRootPageEvent, "{\"type\":0,\"modeType\":4,\"studentInfo\":{\"name\":\"李四\",\"mobile\":\"13900000002\","
                + "\"accessToken\":\"T-1\",\"passwordComplex\":\"normal\"},\"serviceInfo\":{\"serviceId\":\"" + APP_ID
                + "\",\"baseUrl\":\"" + COSS_URL + "\",\"serviceUrl\":\"" + COSS_URL + "\",\"version\":\"2.0\"}}");

        host.await(() -> host.front() instanceof StudentActivity);
        awaitAnswer();
        assertEquals("欢迎, 李四", text(host.front(), R.id.student_name));
        assertEquals("T-1", AppShareUtil.getInfo(host.front(), "STUDENT_TOKEN"));
    }

    /**
     * Root type 2 replies with the COSS user's certificate, Base64-encoded with NO_WRAP, as
     * SM2_SIGN_CERT. Type 3 replies with the Signet user's certificate, which is compared with the
     * stored value directly.
     */
    @Test
    public void rootPageHandsOutTheCossAndSignetCertificates() throws Exception {
        CossStore.User coss = cossUser(false);
        SignetStore.User signet = signetUser();

        send(kFlutterRootPageEvent, "{\"type\":2," + lan(coss) + "}");
        Map<Object, Object> cossCert = reply(kNativeRootPageEvent);
        assertEquals(2, cossCert.get("type"));
        assertEquals(Base64.encodeToString(coss.cert.getEncoded(), Base64.NO_WRAP), data(cossCert).get("SM2_SIGN_CERT"));

        send(kFlutterRootPageEvent, "{\"type\":3,\"msspId\":\"" + signet.msspId + "\"}");
        Map<Object, Object> signetCert = reply(kNativeRootPageEvent);
        assertEquals(3, signetCert.get("type"));
        assertEquals(signet.cert, data(signetCert).get("SM2_SIGN_CERT"));
    }

    @Test
    public void tabBarScansACossRequestCode() throws Exception {
        // Tab bar type 0 scans a COSS request code and replies type 0 with the same activeCode,
        // serviceUrl and serviceOutsideUrl fields the login pages give.
        send(kFlutterMainTabBarPageEvent, "{\"type\":0}");
        scanQr(requestCode("\"sUrl\":\"" + COSS_URL + "\","));

        Map<Object, Object> scanned = reply(kNativeMainTabBarPageEvent);
        assertEquals(0, scanned.get("type"));
        assertEquals("AC-7", data(scanned).get("activeCode"));
        assertEquals(COSS_URL, data(scanned).get("serviceUrl"));
        assertEquals("https://out.example", data(scanned).get("serviceOutsideUrl"));
    }

    /**
     * Tab bar type 1 accepts two sign code forms. A link's longSignData parameter comes back as
     * shortCode with no signJobId. A code built by encoded from JSON comes back as its signId and
     * signJobId with no shortCode.
     */
    @Test
    public void tabBarScansSignetSignCodesInBothForms() throws Exception {
        String shortCode = "0123456789abcdef0123456789abcdef";
        send(kFlutterMainTabBarPageEvent, "{\"type\":1}");
        scanQr("https://sign.example/h5?longSignData=" + shortCode);
        Map<Object, Object> link = reply(kNativeMainTabBarPageEvent);
        assertEquals(1, link.get("type"));
        assertEquals(shortCode, data(link).get("shortCode"));
        assertNull(data(link).get("signJobId"));

        send(kFlutterMainTabBarPageEvent, "{\"type\":1}");
        scanQr(encoded("{\"signId\":\"S-1\",\"signJobId\":\"J-1\"}"));
        Map<?, ?> job = data(reply(kNativeMainTabBarPageEvent));
        assertNull(job.get("shortCode"));
        assertEquals("S-1", job.get("signId"));
        assertEquals("J-1", job.get("signJobId"));
    }

    /**
     * Tab bar type 2 downloads a certificate. A cancelled PIN replies type 4 with errCode
     * 0x11000001. A given PIN opens the result page with type 1000 and the user's msspId in
     * autoLoginParams.
     */
    @Test
    public void tabBarDownloadsACossCertificateOrReportsTheCancel() throws Exception {
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        String download = "{\"type\":2,\"activeCode\":\"" + user.authCode + "\"," + SERVICE + "}";
        send(kFlutterMainTabBarPageEvent, download);
        answerPin(null);
        Map<Object, Object> cancelled = reply(kNativeMainTabBarPageEvent);
        assertEquals(4, cancelled.get("type"));
        assertEquals("0x11000001", data(cancelled).get("errCode"));

        send(kFlutterMainTabBarPageEvent, download);
        answerPin(PIN);
        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1000, result.get("type"));
        assertEquals(user.msspId, ((Map<?, ?>) result.get("autoLoginParams")).get("msspId"));
    }

    @Test
    public void tabBarSignsAScannedCossJob() throws Exception {
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "扫码合同".getBytes());

        // Type 3 carries the PIN and user data in the event itself, so the scan that follows signs
        // without a prompt.
        send(kFlutterMainTabBarPageEvent, "{\"type\":3,\"pin\":\"" + PIN + "\"," + lan(user) + "}");
        // The scanned text wraps, in an o field, an encoded SIGNJOB payload naming the job.
        scanQr("{\"o\":\"" + encoded("{\"type\":\"SIGNJOB\",\"data\":\"" + job.id + "\"}") + "\"}");

        // Reply type 2 and a stored signature on the job show the signing went through.
        assertEquals(2, reply(kNativeMainTabBarPageEvent).get("type"));
        assertNotNull(job.signature);
    }

    /**
     * Signet jobs are signed with SIGNET_PIN from two places. Tab bar type 4 replies type 3,
     * echoing signId and the PIN with the job's signature. Home type 102 replies 202, echoing
     * signJobId and the eventType it was given, here 5.
     */
    @Test
    public void tabBarAndHomeSignSignetJobs() throws Exception {
        SignetStore.User user = signetUser();
        SignetStore.SignJob first = server.server().signet.addSignJob(user.msspId, "B-1", "合同".getBytes());
        SignetStore.SignJob second = server.server().signet.addSignJob(user.msspId, "B-2", "附件".getBytes());

        send(kFlutterMainTabBarPageEvent, "{\"type\":4,\"msspId\":\"" + user.msspId + "\",\"signId\":\"S-1\",\"signJobId\":\""
                + first.id + "\",\"pin\":\"" + SIGNET_PIN + "\"}");
        Map<Object, Object> tabBar = reply(kNativeMainTabBarPageEvent);
        assertEquals(3, tabBar.get("type"));
        assertEquals("S-1", data(tabBar).get("signId"));
        assertEquals(first.signature, data(tabBar).get("signature"));
        assertEquals(SIGNET_PIN, data(tabBar).get("pin"));

        send(kFlutterHomePageEvent, "{\"type\":102,\"msspId\":\"" + user.msspId + "\",\"signId\":\"S-2\",\"signJobId\":\""
                + second.id + "\",\"pin\":\"" + SIGNET_PIN + "\",\"eventType\":5}");
        Map<Object, Object> home = reply(kNativeHomePageEvent);
        assertEquals(202, home.get("type"));
        assertEquals(second.signature, data(home).get("signature"));
        assertEquals(second.id, data(home).get("signJobId"));
        assertEquals(5, data(home).get("eventType"));
    }

    /**
     * Each home type opens one route. The first expected entry, /rootPage, was open before these
     * events. Then 1 opens the signature list, 2 authorization management, 3 the signature list
     * again, 7 the auth method page, and 100 the signature detail page with the signJobId passed
     * through.
     */
    @Test
    public void homeOpensItsPages() throws Exception {
        send(kFlutterHomePageEvent, "{\"type\":1}");
        send(kFlutterHomePageEvent, "{\"type\":2}");
        send(kFlutterHomePageEvent, "{\"type\":3}");
        send(kFlutterHomePageEvent, "{\"type\":7}");
        send(kFlutterHomePageEvent, "{\"type\":100,\"signJobId\":\"J-1\"}");

        StringBuilder routes = new StringBuilder();
        host.flutter.openedRoutes().forEach(route -> routes.append(route.pageName()).append(' '));
        assertEquals("/rootPage /signatureListPage /authorizationManagePage /signatureListPage /authMethodPage /signatureDetailPage ",
                routes.toString());
        assertEquals("J-1", host.lastOpened(NativeRouter.SIGNATURE_DETAIL_PAGE).arguments().get("signJobId"));
    }

    @Test
    public void homeSignsACossJob() throws Exception {
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());

        // Home type 101 signs a COSS job with the PIN and user data in the event, and replies 201.
        send(kFlutterHomePageEvent, "{\"type\":101,\"signJobId\":\"" + job.id + "\",\"pin\":\"" + PIN + "\"," + lan(user) + "}");

        assertEquals(201, reply(kNativeHomePageEvent).get("type"));
        assertNotNull(job.signature);
    }

    /**
     * Twenty days of validity counts as near expiry: the job is signed, the update dialog is
     * offered, and state 0x82400001 is left. days(-1) counts as expired but updatable.
     */
    @Test
    public void homeCossSignOffersTheUpdateNearAndAfterExpiry() throws Exception {
        CossStore.User user = cossUser(false);
        user.certExpiry = days(20);
        CossStore.SignJob near = server.coss().addSignJob(user.msspId, "合同".getBytes());

        // near expiry the job is signed and the update offered; declined, Flutter hears of the signature
        send(kFlutterHomePageEvent, cossSign(user, near, PIN));
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_CLOSE_TO_EXPIRE).findViewById(R.id.btn_cancel).performClick();
        assertEquals(201, reply(kNativeHomePageEvent).get("type"));
        assertNotNull(near.signature);
        assertEquals("0x82400001", certState(user));

        // expired, the job is not signed; the update (with the PIN typed) renews the certificate and clears the state
        user.certExpiry = days(-1);
        // The old key array reference is kept so the final comparison can show that renewal
        // replaced the user's public key.
        byte[] key = user.publicKey;
        CossStore.SignJob expired = server.coss().addSignJob(user.msspId, "附件".getBytes());
        send(kFlutterHomePageEvent, cossSign(user, expired, PIN));
        // Accepting the update sets state 89004042 before the PIN is asked. With the PIN, the
        // certificate is renewed and the state cleared, but the expired job is never signed.
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CAN_UPDATE).findViewById(R.id.btn_ok).performClick();
        assertEquals("89004042", certState(user));
        answerPin(PIN);
        dialogSaying("更新证书成功");
        assertEquals("", certState(user));
        assertFalse(Arrays.equals(key, user.publicKey));
        assertNull(expired.signature);
    }

    /**
     * Four stops on home COSS signing, none of which signs the job. A certificate 40 days past
     * expiry gets the cannot-update dialog and state 89004041. A not-imported certificate from
     * cossUser(true) gets state 89003038. A wrong PIN gets reply 207 with errCode 89005010. A
     * cancelled PIN prompt sends nothing.
     */
    @Test
    public void homeCossSignStopsOnAnOldOrMissingCertificateAWrongPinAndACancel() throws Exception {
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        user.certExpiry = days(-40);
        send(kFlutterHomePageEvent, cossSign(user, job, PIN));
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_EXPIRE_CANNOT_UPDATE);
        assertEquals("89004041", certState(user));

        CossStore.User held = cossUser(true);
        send(kFlutterHomePageEvent, cossSign(held, server.coss().addSignJob(held.msspId, "合同".getBytes()), PIN));
        dialogSaying(UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT);
        assertEquals("89003038", certState(held));

        // Expiry is moved a year ahead so the PIN cases reach the PIN check instead of the date
        // dialogs.
        user.certExpiry = days(365);
        send(kFlutterHomePageEvent, cossSign(user, job, "000000"));
        Map<Object, Object> refused = reply(kNativeHomePageEvent);
        assertEquals(207, refused.get("type"));
        assertEquals("89005010", data(refused).get("errCode"));

        int sent = host.flutter.flutterInbox().size();
        // An empty pin in the event makes native code prompt for one. Cancelling that prompt
        // leaves the inbox size unchanged.
        send(kFlutterHomePageEvent, cossSign(user, job, ""));
        answerPin(null);
        assertEquals(sent, host.flutter.flutterInbox().size());
        assertNull(job.signature);
    }

    /**
     * Mine type 0 opens the seal board for a Signet user. After writing, the reply is type 0 with
     * empty data, and the user has a sign image stored.
     */
    @Test
    public void mineSetsTheSignetAndCossSeals() throws Exception {
        SignetStore.User signet = signetUser();
        send(kFlutterMinePageEvent, "{\"type\":0,\"msspId\":\"" + signet.msspId + "\"}");
        writeSeal();
        Map<Object, Object> signetSeal = reply(kNativeMinePageEvent);
        assertEquals(0, signetSeal.get("type"));
        assertEquals(0, data(signetSeal).size());
        assertNotNull(signet.signImage);

        CossStore.User coss = cossUser(false);
        // replaceFirst inserts imageAuditSwitch before the first closing brace of lan(coss), so it
        // lands inside that JSON object. With it set, the upload is toasted as pending audit, and
        // a seal image id is stored.
        send(kFlutterMinePageEvent, "{\"type\":1," + lan(coss).replaceFirst("}", ",\"imageAuditSwitch\":\"true\"}") + "}");
        writeSeal();
        host.await(() -> "签章图片上传成功，待服务端审核后生效".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(coss.sealImgId);

        // Once the COSS certificate has expired, the same type 1 request ends in an
        // expired-certificate toast.
        coss.certExpiry = days(-1);
        send(kFlutterMinePageEvent, "{\"type\":1," + lan(coss) + "}");
        host.await(() -> "证书已过期，操作失败。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mineOpensTheConfigCentreAndFaq() throws Exception {
        // Mine type 2 opens the config centre page, and type 3 puts the FAQ page in front.
        send(kFlutterMinePageEvent, "{\"type\":2}");
        send(kFlutterMinePageEvent, "{\"type\":3}");

        assertNotNull(host.lastOpened(NativeRouter.CONFIG_CENTER_PAGE));
        assertEquals("MyFlutterBoostActivity /FAQPage", host.describeFront());
    }
}
