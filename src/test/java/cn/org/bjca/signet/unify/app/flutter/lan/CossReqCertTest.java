/*
 * Calls CossReqCert.startReqCert directly with an activation code and service info, records each
 * callback in answers, and then drives the screens it opens (live check, PIN entry) until a
 * callback or a result page appears. The identityStatus flag in the service info decides whether a
 * server-certificate check, a live check and an identity comparison come before the request.
 * Failures on that path open the certificate result page and fire no callback, while a face that
 * does not match falls back to the SMS identity page.
 */
package cn.org.bjca.signet.unify.app.flutter.lan;

import android.util.Base64;

import cn.org.bjca.livecheckplugin.LiveCheckTest;
import cn.org.bjca.signet.unify.app.AppHost;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.CossStore;
import stubserver.JsonService;
import stubserver.ServerKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The COSS certificate request as the pages start it, against the stand-in server: with the
 * identity check (server certificate, live check, identity) and without, and its SMS fallback.
 */
public class CossReqCertTest extends AppTestBase {


    /**
     * Callback log in call order: the errCode on success, "fail " plus the code on failure, or
     * "cancel"; autoLogin keeps the info map from the last success.
     */
    private final List<String> answers = new ArrayList<>();
    private Map<?, ?> autoLogin;
    private CossStore.User user;

    private void request(boolean identityCheck) throws Exception {
        // nanoTime makes each activation code unique, so a second request in one test gets a new
        // user.
        user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001", "110101199003071233", "SF");
        Map<Object, Object> args = new HashMap<>();
        args.put("activeCode", user.authCode);
        HashMap<String, String> serviceInfo = new HashMap<>();
        serviceInfo.put("baseUrl", COSS_URL);
        serviceInfo.put("serviceId", APP_ID);
        serviceInfo.put("identityStatus", String.valueOf(identityCheck));
        AppHost.throttlesPassed();
        CossReqCert.startReqCert(args, serviceInfo, new LanReqCertCallBack() {
            @Override
            public void onSuccess(String errCode, String errMsg, Map info) {
                answers.add(errCode);
                autoLogin = info;
            }

            @Override
            public void onFail(String errCode, String errMsg) {
                answers.add("fail " + errCode);
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        });
        // Runs queued main-looper work so the first screen is up before the test acts on it.
        host.idle();
    }

    @Test
    public void identityCheckValidatesTheServerChecksTheFaceThenIssues() throws Exception {
        request(true);
        passLiveCheck();
        answerPin(PIN);
        host.await(() -> !answers.isEmpty());

        assertEquals("[0x00000000]", answers.toString());
        assertTrue(user.identityVerified);
        assertNotNull(user.cert);
        assertEquals(user.msspId, autoLogin.get("msspId"));
        assertEquals(user.keyId, autoLogin.get("keyId"));
        // An issued certificate leaves the stored certificate state empty.
        assertEquals("", certState(user));
        // Success also sends the LAN login event carrying the new user's msspId.
        Map<?, ?> users = (Map<?, ?>) host.lastSent(NativeRouter.kNativeLanLoginPageEvent).get("data");
        assertEquals(user.msspId, users.get("msspId"));
    }

    @Test
    public void withoutIdentityCheckTheCertificateIsAskedForAtOnce() throws Exception {
        request(false);
        answerPin(PIN);
        host.await(() -> !answers.isEmpty());

        assertEquals("[0x00000000]", answers.toString());
        assertFalse(user.identityVerified);
        assertNotNull(user.cert);
    }

    @Test
    public void aCertificateNotYetMadeIsStoredAsTheStateAndACancelIsOnlyReported() throws Exception {
        request(false);
        // Set after the request starts but before the PIN, so the server holds the certificate at
        // issue time.
        user.certOnHold = true;
        answerPin(PIN);
        host.await(() -> !answers.isEmpty());
        // The code arrives without the "fail " prefix, so this outcome comes through onSuccess and
        // is also stored as the state.
        assertEquals("89003038", answers.get(0));
        assertEquals("89003038", certState(user));

        answers.clear();
        request(false);
        // A null PIN cancels the prompt: only onCancel fires and the result page never opens.
        answerPin(null);
        host.await(() -> !answers.isEmpty());
        assertEquals("[cancel]", answers.toString());
        assertNull(host.lastOpened(NativeRouter.CERT_RESULT_PAGE));
    }

    @Test
    public void aServerCertificateOutsideTheChainEndsOnTheResultPage() throws Exception {
        byte[] cert = Base64.decode(new ServerKey(server.server().ca, "Forged Server", days(1)).cert, Base64.NO_WRAP);
        // Flipping the last byte of a certificate issued by the server's CA makes it fail
        // validation; the replaced route serves it for getAppCert.
        cert[cert.length - 1] ^= 1;
        server.server().route("/mobile/v1/getAppCert", new JsonService() {
            @Override
            protected JsonObject call(String name, JsonObject body) {
                JsonObject data = new JsonObject();
                data.addProperty("cert", Base64.encodeToString(cert, Base64.NO_WRAP));
                return ok(data);
            }
        });
        request(true);

        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1001, result.get("type"));
        assertEquals("0x12200000", result.get("errCode"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void aFaceUnlikeTheRecordFallsBackToTheSmsCheck() throws Exception {
        // Registers a photo that differs from the live-check face for this identity number, so the
        // comparison fails after the live check.
        server.server().faces.addPhoto("110101199003071233", unlikePhoto());
        request(true);
        passLiveCheck();

        Map<String, Object> page = opened(NativeRouter.IDENTITY_VERIFY_PAGE);
        assertEquals(user.mobile, page.get("mobile"));
        assertEquals(user.authCode, page.get("activeCode"));
        assertEquals(user.msspId, page.get("msspId"));
        assertNotNull(server.server().collab.lastSms(user.mobile));
        assertFalse(user.identityVerified);
        assertEquals(1, host.flutter.listenerCount(NativeRouter.kFlutterIdentityVerifyPageEvent));
    }

    @Test
    public void theSmsCheckFailingOnTheNetworkEndsOnTheResultPage() throws Exception {
        request(true);
        // Feeds one face frame to the camera callback, then stops the server so the next network
        // call fails.
        liveCheckCamera().onPreviewFrame(LiveCheckTest.face(0, true, false), null);
        server.server().stop();
        // Advances the main looper nine seconds so the failing call finishes and the result page
        // opens with an empty errCode.
        Shadows.shadowOf(host.front().getMainLooper()).idleFor(Duration.ofSeconds(9));

        Map<String, Object> result = opened(NativeRouter.CERT_RESULT_PAGE);
        assertEquals(1001, result.get("type"));
        assertEquals("", result.get("errCode"));
        assertTrue(answers.isEmpty());
    }
}
