/*
 * Drives the signature list, search and details pages by sending JSON events on their Flutter
 * channels and reading what the native side sends back, with users, certificates and sign jobs
 * held in the server stores. Every test first sends a home event so the page it targets is open
 * and its listener registered, because later events on that page's channel depend on it. Each sign
 * is checked end to end: the reply type and data are asserted, and the signature is verified
 * against the user's certificate and the job's exact bytes. The certificate-expiry cases check
 * whether a dialog holds, releases or drops the reply, and which certificate state is stored.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;
import android.view.KeyEvent;

import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.activity.WebViewPDFActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.CossStore;
import stubserver.SignetStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static stubserver.TestCa.verifies;

/**
 * The signature pages: the list (search, batch, details, COSS and Signet sign), the search page
 * and the details page (sign, PDF screen), reached from the home page, against the stand-in server.
 */
public class SignaturePagesTest extends AppTestBase {

    /**
     * Channels the Flutter side sends on; the native replies come back on the matching
     * kNative...Event names passed to reply and sentCount.
     */
    private static final String HOME = NativeRouter.kFlutterHomePageEvent;
    private static final String LIST = NativeRouter.kFlutterSignatureListPageEvent;
    private static final String SEARCH = NativeRouter.kFlutterSignatureSearchPageEvent;
    private static final String DETAIL = NativeRouter.kFlutterSignatureDetailPageEvent;

    /**
     * Builds the type 102 sign request for a SignetStore user; signetSigns checks that the signId
     * "S-7" and the PIN come back unchanged in the reply.
     */
    private static String signet(SignetStore.User user, SignetStore.SignJob job) {
        return "{\"type\":102,\"msspId\":\"" + user.msspId + "\",\"signJobId\":\"" + job.id + "\",\"pin\":\"" + SIGNET_PIN
                + "\",\"signId\":\"S-7\"}";
    }

    /** Sends the Signet sign event on channel and checks the reply on replies: the job's signature, the signId and the PIN. */
    private void signetSigns(String channel, String replies) throws Exception {
        SignetStore store = server.server().signet;
        SignetStore.User user = signetUser(store);
        // The job keeps its own bytes, so the returned signature can later be verified against
        // exactly this data.
        SignetStore.SignJob job = store.addSignJob(user.msspId, "B-1", "合同".getBytes());
        send(channel, signet(user, job));
        Map<Object, Object> reply = reply(replies);
        // 202 is the success type for this sign request, where the COSS sign replies 201.
        assertEquals(202, reply.get("type"));
        Map<?, ?> data = (Map<?, ?>) reply.get("data");
        assertEquals("S-7", data.get("signId"));
        assertEquals(SIGNET_PIN, data.get("pin"));
        // The SignetStore certificate is passed as it is, while the COSS cases Base64-encode
        // user.cert.getEncoded() before verifying.
        assertTrue(verifies(user.cert, job.data, (String) data.get("signature")));
    }

    @Test
    public void listPageOpensTheSearchBatchAndDetailsPages() throws Exception {
        // Type 1 on the home channel opens the list page; without it no LIST event has a listener.
        send(HOME, "{\"type\":1}");
        assertTrue(host.lastOpened(NativeRouter.SIGNATURE_LIST_PAGE) != null);

        // Type 0 forwards the filter fields unchanged as the search page's arguments: statusType
        // stays a number and signJobStatus stays a string.
        send(LIST, "{\"type\":0,\"statusType\":2,\"signJobStatus\":\"1\",\"signDataType\":\"PDF\"}");
        Map<String, Object> search = host.lastOpened(NativeRouter.SIGN_SEARCH_PAGE).arguments();
        assertEquals(2, search.get("statusType"));
        assertEquals("1", search.get("signJobStatus"));
        assertEquals("PDF", search.get("signDataType"));
        // A count of exactly one shows that the search listener is registered once when the page
        // opens.
        assertEquals(1, host.flutter.listenerCount(SEARCH));
        send(LIST, "{\"type\":1}");
        // Type 1 only moves NativeRouter.currentPage to BATH_SIGNATURE_PAGE; nothing is replied.
        assertEquals(NativeRouter.BATH_SIGNATURE_PAGE, NativeRouter.currentPage);
        // Type 100 carries the job id through as the details page's signJobId argument and
        // registers that page's listener.
        send(LIST, "{\"type\":100,\"signJobId\":\"SD_1\"}");
        assertEquals("SD_1", host.lastOpened(NativeRouter.SIGNATURE_DETAIL_PAGE).arguments().get("signJobId"));
        assertEquals(1, host.flutter.listenerCount(DETAIL));
    }

    @Test
    public void listPageSignsTheCossAndSignetJobsAndForwardsARefusal() throws Exception {
        // cossUser(false) gives a user whose certificate already exists, unlike cossUser(true) in
        // the search test.
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        send(HOME, "{\"type\":1}");
        send(LIST, cossSign(user, job, PIN));
        Map<Object, Object> signed = reply(NativeRouter.kNativeSignatureListPageEvent);
        assertEquals(201, signed.get("type"));
        // On the list page a successful sign replies 201 with no data, so the signature is read
        // from job.signature on the server side instead.
        assertNull(signed.get("data"));
        assertTrue(verifies(Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP), job.data, job.signature));

        CossStore.SignJob other = server.coss().addSignJob(user.msspId, "附件".getBytes());
        // The PIN "000000" is refused: the reply is 207 with the server's errCode and errMsg, and
        // the job stays unsigned.
        send(LIST, cossSign(user, other, "000000"));
        Map<Object, Object> refused = reply(NativeRouter.kNativeSignatureListPageEvent);
        assertEquals(207, refused.get("type"));
        assertEquals("89005010", ((Map<?, ?>) refused.get("data")).get("errCode"));
        assertEquals("PIN码错误", ((Map<?, ?>) refused.get("data")).get("errMsg"));
        assertNull(other.signature);

        signetSigns(LIST, NativeRouter.kNativeSignatureListPageEvent);
    }

    @Test
    public void listPageHoldsItsReplyUntilTheUpdatePromptIsAnswered() throws Exception {
        CossStore.User user = cossUser(false);
        // With days(20) as the expiry, signing raises the update prompt before any reply is sent.
        user.certExpiry = days(20);
        send(HOME, "{\"type\":1}");
        send(LIST, cossSign(user, server.coss().addSignJob(user.msspId, "合同".getBytes()), PIN));
        Dialog prompt = dialogWith(R.id.btn_cancel);
        assertEquals("经过检测，当前证书有效期不足一个月，请进行更新。", message(prompt));
        assertEquals("0x82400001", certState(user));
        // Nothing is sent while the prompt is open; only the cancel click releases the 201 reply.
        assertEquals(0, sentCount(NativeRouter.kNativeSignatureListPageEvent));
        prompt.findViewById(R.id.btn_cancel).performClick();
        assertEquals(201, reply(NativeRouter.kNativeSignatureListPageEvent).get("type"));

        // With an expired certificate the sign fails with a dialog, and after cancelling and
        // settle(200) the count is still 1, so no reply is sent for this job.
        user.certExpiry = days(-1);
        send(LIST, cossSign(user, server.coss().addSignJob(user.msspId, "附件".getBytes()), PIN));
        dialogSaying("签名失败，当前证书已过期。");
        assertEquals("89004042", certState(user));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        host.settle(200);
        assertEquals(1, sentCount(NativeRouter.kNativeSignatureListPageEvent));
    }

    @Test
    public void searchPageSignsOpensTheDetailsAndWaitsForACertificateNotYetMade() throws Exception {
        send(HOME, "{\"type\":1}");
        // Opens the search page so the SEARCH listener exists before the events below.
        send(LIST, "{\"type\":0,\"statusType\":0,\"signJobStatus\":\"0\",\"signDataType\":\"\"}");
        send(SEARCH, "{\"type\":100,\"signJobId\":\"SD_2\"}");
        assertEquals("SD_2", host.lastOpened(NativeRouter.SIGNATURE_DETAIL_PAGE).arguments().get("signJobId"));

        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        send(SEARCH, cossSign(user, job, PIN));
        assertEquals(201, reply(NativeRouter.kNativeSignatureSearchPageEvent).get("type"));
        assertTrue(verifies(Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP), job.data, job.signature));
        signetSigns(SEARCH, NativeRouter.kNativeSignatureSearchPageEvent);

        // cossUser(true) has a certificate not yet made: only a dialog appears and the state is
        // stored, and the count of 2 covers the earlier COSS and Signet replies, so no third reply
        // is sent.
        CossStore.User waiting = cossUser(true);
        send(SEARCH, cossSign(waiting, server.coss().addSignJob(waiting.msspId, "附件".getBytes()), PIN));
        dialogSaying("证书尚未生成，请等待证书导入");
        assertEquals("89003038", certState(waiting));
        assertEquals(2, sentCount(NativeRouter.kNativeSignatureSearchPageEvent));
    }

    @Test
    public void detailsPageSignsClosesOnAnUnrenewableCertificateAndOpensThePdf() throws Exception {
        CossStore.User user = cossUser(false);
        CossStore.SignJob job = server.coss().addSignJob(user.msspId, "合同".getBytes());
        // Type 100 on the home channel opens the details page straight away for this job.
        send(HOME, "{\"type\":100,\"signJobId\":\"" + job.id + "\"}");
        send(DETAIL, cossSign(user, job, PIN));
        Map<Object, Object> signed = reply(NativeRouter.kNativeSignatureDetailPageEvent);
        assertEquals(201, signed.get("type"));
        // Unlike the list page, the details page returns the signature in the reply's data.
        assertTrue(verifies(Base64.encodeToString(user.cert.getEncoded(), Base64.NO_WRAP), job.data, (String) ((Map<?, ?>) signed.get("data")).get("signature")));
        signetSigns(DETAIL, NativeRouter.kNativeSignatureDetailPageEvent);

        // days(-40) leaves the certificate expired and not renewable; the details route must stay
        // open until the prompt is acted on.
        user.certExpiry = days(-40);
        send(DETAIL, cossSign(user, server.coss().addSignJob(user.msspId, "附件".getBytes()), PIN));
        dialogSaying("签名失败，当前证书已过期且无法更新，请重新下证。");
        assertEquals("89004041", certState(user));
        assertFalse(host.flutter.closedRoutes().contains(NativeRouter.SIGNATURE_DETAIL_PAGE));
        // the prompt's action is on its sure button
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Once idle after the ok click, the details route is closed and QRScanActivity comes to
        // the front; the back key then leaves the scanner before the PDF event is sent.
        host.idle();
        assertTrue(host.flutter.closedRoutes().contains(NativeRouter.SIGNATURE_DETAIL_PAGE));
        host.await(() -> host.front() instanceof QRScanActivity);
        host.front().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        // Type 103 opens WebViewPDFActivity with msspId, signJobId and pin as string extras, and
        // jobStatus 1 becomes isSigned true.
        send(DETAIL, "{\"type\":103,\"msspId\":\"P1\",\"signJobId\":\"" + job.id + "\",\"pin\":\"" + SIGNET_PIN + "\",\"jobStatus\":1}");
        Activity pdf = host.front();
        assertTrue(pdf instanceof WebViewPDFActivity);
        assertEquals("P1", pdf.getIntent().getStringExtra("msspId"));
        assertEquals(job.id, pdf.getIntent().getStringExtra("signJobId"));
        assertEquals(SIGNET_PIN, pdf.getIntent().getStringExtra("pin"));
        assertTrue(pdf.getIntent().getBooleanExtra("isSigned", false));
    }
}
