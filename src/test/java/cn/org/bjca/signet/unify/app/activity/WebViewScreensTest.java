/*
 * Drives the WAN web screens through Robolectric shadows. openH5 sends common event 10016 and
 * takes the activity it brings to the front. js looks up a named JavaScript interface on the
 * shadow WebView and calls postMessage as the page's script would, then idles the host. The tests
 * read the results back as the last evaluated JavaScript, toasts, dialogs, popup windows and the
 * intents recorded in host.outside. The sign tests need the server stores to hold the jobs before
 * the page opens. The PDF tests write files into the app's files directory before sending the
 * event that loads them.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.SignetStore;
import stubserver.WanStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WAN web screens as the app starts them: the paperless H5 flow (common event 10016), its JS
 * objects played as the page's script would call them, its sign job against the stand-in H5 back
 * end, its file inputs and hand-offs; the PDF screen from the FAQ page and from the signature
 * details page.
 */
public class WebViewScreensTest extends AppTestBase {

    /**
     * MOBILE is sent to the page inside wanUserInfo and is also the number the H5 job is filed
     * under, so both sides must use the same value; PAGE_URL is what the first page has to load.
     */
    private static final String MOBILE = "13800000001", WAN_URL = "https://prod-app.server.example:7676/ASMSServer",
            PAGE_URL = "https://h5.example/order/index.html";

    /**
     * configureInfo and wanUserInfo go in as strings that hold JSON, while applyInfo is a nested
     * object; the first test shows each one echoed unchanged inside its NativeToH5 call.
     */
    private WebViewNoPaperActivity openH5(String token, String msspId, boolean firstSign) throws Exception {
        JSONObject args = new JSONObject().put("type", 10016).put("url", PAGE_URL).put("pin", PIN).put("msspId", msspId)
                .put("wanBaseUrl", WAN_URL).put("accessToken", token).put("isWanFirstSign", firstSign)
                .put("applyInfo", new JSONObject().put("certType", "personal"))
                .put("configureInfo", "{\"env\":\"Online\"}").put("wanUserInfo", "{\"mobile\":\"" + MOBILE + "\"}");
        // The cast on the next line fails with ClassCastException if the event opened any screen
        // other than WebViewNoPaperActivity.
        send(NativeRouter.kFlutterCommonEvent, args.toString());
        return (WebViewNoPaperActivity) host.front();
    }

    /**
     * The id chooses the web view: R.id.webview on the H5 screen, R.id.pdf_webview on the PDF
     * screen.
     */
    private static ShadowWebView web(Activity page, int id) {
        return shadowOf((WebView) page.findViewById(id));
    }

    /** The page's script calls object.postMessage(args). */
    private void js(Activity page, String object, String args) {
        ((WebViewNoPaperActivity.JsMethod) web(page, R.id.webview).getJavascriptInterface(object)).postMessage(args);
        // Idling runs the work the interface posted to the main thread, so the next assertion sees
        // this call's answer and not the one before it.
        host.idle();
    }

    /** Taps the remember-PIN popup's sure or reject button. */
    private void rememberPin(Activity page, boolean remember) {
        // The popup is taken as the last view added to the window manager, so call this right
        // after it appears; any later window would shift the index and the wrong view would be
        // searched.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(page.getWindowManager())).getViews();
        windows.get(windows.size() - 1).findViewById(remember ? R.id.btn_sure : R.id.btn_reject).performClick();
        host.idle();
    }

    @Test
    public void theH5PageGetsEachJsObjectsAnswer() throws Exception {
        WebViewNoPaperActivity page = openH5("token", "P1", false);
        assertEquals(PAGE_URL, web(page, R.id.webview).getLastLoadedUrl());

        // Each getter answers by evaluating <name>NativeToH5(json), where json is the string
        // openH5 passed in, verbatim.
        js(page, "getSignetNetInfo", "");
        assertEquals("getSignetNetInfoNativeToH5({\"env\":\"Online\"})", web(page, R.id.webview).getLastEvaluatedJavascript());
        js(page, "getUserInfo", "");
        assertEquals("getUserInfoNativeToH5({\"mobile\":\"" + MOBILE + "\"})", web(page, R.id.webview).getLastEvaluatedJavascript());
        js(page, "getApplyCloudCertInfo", "");
        assertEquals("getApplyCloudCertInfoNativeToH5({\"certType\":\"personal\"})",
                web(page, R.id.webview).getLastEvaluatedJavascript());
        js(page, "showToast", "已提交");
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());
        js(page, "showLoading", "");
        // Both checks read the latest dialog, so nothing else may open a dialog between
        // showLoading and hideLoading.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        js(page, "hideLoading", "");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String alert = "{\"title\":\"退出\",\"msg\":\"确定退出申请?\",\"leftActionTitle\":\"退出\",\"rightActionTitle\":\"继续\"}";
        js(page, "showAlertWithDoubleActions", alert);
        // The right-hand title sits on btn_cancel, and tapping it keeps the page; on the next page
        // the left-hand title on btn_ok closes it.
        Dialog dialog = tap(R.id.btn_cancel);
        assertEquals("确定退出申请?", text(dialog, R.id.message));
        assertEquals("继续", text(dialog, R.id.btn_cancel));
        assertFalse(page.isFinishing());

        // openNativeWeb destroys the current page and starts a new WebViewNoPaperActivity on the
        // given URL.
        js(page, "openNativeWeb", "{\"url\":\"https://h5.example/pdfViewCA\"}");
        assertTrue(page.isDestroyed());
        WebViewNoPaperActivity next = (WebViewNoPaperActivity) host.front();
        assertEquals("https://h5.example/pdfViewCA", web(next, R.id.webview).getLastLoadedUrl());
        js(next, "showAlertWithDoubleActions", alert);
        assertEquals("退出", text(tap(R.id.btn_ok), R.id.btn_ok));
        assertTrue(next.isDestroyed());

        // goBack closes a fresh page just as the exit button does.
        page = openH5("token", "P1", false);
        js(page, "goBack", "");
        assertTrue(page.isDestroyed());
    }

    @Test
    public void anH5SignJobIsSignedEndToEndAndAFirstSignOffersToRememberThePin() throws Exception {
        // The chain goes signet user, then a sign job over the document bytes, then an H5 job
        // under MOBILE; the token comes from wan.login, so the back end accepts it, and firstSign
        // true makes the page offer to remember the PIN.
        SignetStore.User user = signetUser(PIN);
        SignetStore.SignJob job = server.server().signet.addSignJob(user.msspId, "H5", "电子合同".getBytes("UTF-8"));
        WanStore.H5Job h5Job = server.server().wan.addH5Job(MOBILE, job);
        WebViewNoPaperActivity page = openH5(server.server().wan.login(MOBILE), user.msspId, true);

        js(page, "signData", "{\"signId\":\"" + h5Job.signId + "\"}");
        // The signing finishes off the main thread, so the test waits for the toast rather than
        // idling once.
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("签名成功", ShadowToast.getTextOfLatestToast());
        // The H5 job's signResult matches the signature the signet server made only if the app
        // posted the signature back for this signId.
        assertEquals(job.signature, h5Job.signResult);
        assertEquals("signDataNativeToH5({\"status\":\"0000\",\"message\":\"签署成功\"})",
                web(page, R.id.webview).getLastEvaluatedJavascript());
        // Tapping sure sends common event 10013 with the PIN and isRefresh true.
        rememberPin(page, true);
        Map<?, ?> remember = reply(NativeRouter.kNativeCommonEvent);
        assertEquals(10013, remember.get("type"));
        assertEquals(PIN, ((Map<?, ?>) remember.get("data")).get("pin"));
        assertEquals(true, ((Map<?, ?>) remember.get("data")).get("isRefresh"));

        // "expired" was never issued by login, so signing fails; the alert's ok button sends root
        // page event 4 and closes the page.
        page = openH5("expired", user.msspId, false);
        js(page, "signData", "{\"signId\":\"" + h5Job.signId + "\"}");
        tap(R.id.btn_ok);
        assertEquals(4, reply(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(page.isDestroyed());
    }

    /**
     * Only the mode and the one accept type carry data; createIntent returns null, so the intents
     * checked later are built by the page from the accept type.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }

    /** The intent the page sent out, answered with resultCode and data. */
    private Intent answerOutside(Activity page, String action, int resultCode, Uri data) {
        // The intent checked is the last one recorded as sent out. receiveResult feeds it back to
        // the page, and a null data means no result intent at all, as a camera answers when it
        // wrote to EXTRA_OUTPUT.
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals(action, sent.getAction());
        shadowOf(page).receiveResult(sent, resultCode, data == null ? null : new Intent().setData(data));
        return sent;
    }

    @Test
    public void theFileInputGetsAPhotoAPictureOrAVideo() throws Exception {
        WebViewNoPaperActivity page = openH5("token", "P1", false);
        WebView webView = page.findViewById(R.id.webview);
        WebChromeClient chrome = web(page, R.id.webview).getWebChromeClient();
        List<Object> answers = new ArrayList<>();
        // Every callback answer is appended here, so answers.get(i) belongs to the i-th chooser
        // call.
        ValueCallback<Uri[]> files = answers::add;
        Uri picked = Uri.parse("content://media/external/images/1"), video = Uri.parse("content://media/external/video/2");

        chrome.onShowFileChooser(webView, files, accepting("image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.idle();
        Uri photo = host.outside.get(host.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.org.bjca.signet.unify.app.fileprovider", photo.getAuthority());
        answerOutside(page, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers.get(0));

        chrome.onShowFileChooser(webView, files, accepting("image/*"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.idle();
        assertEquals("image/*", answerOutside(page, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, picked).getType());
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(1));

        chrome.onShowFileChooser(webView, files, accepting("video/*"));
        host.idle();
        answerOutside(page, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // The single-file openFileChooser is reached by reflection; its callback takes one Uri,
        // not an array.
        Method legacy = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        legacy.setAccessible(true);
        legacy.invoke(chrome, (ValueCallback<Uri>) answers::add, "video/*", "");
        host.idle();
        answerOutside(page, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_OK, video);
        assertEquals(video, answers.get(3));
        // Four entries show each chooser call was answered exactly once.
        assertEquals(4, answers.size());
    }

    @Test
    public void paymentSchemesAndDownloadsGoToOtherAppsAndOtherSchemesStay() throws Exception {
        WebViewNoPaperActivity page = openH5("token", "P1", false);
        WebView webView = page.findViewById(R.id.webview);
        WebViewClient client = web(page, R.id.webview).getWebViewClient();

        // A link on the page's own host returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://h5.example/next"));
        // weixin and alipays links are claimed (true) and sent out as intents whose data is the
        // full URL.
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp?appId=2"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            host.idle();
            assertEquals(Uri.parse(url), host.outside.get(host.outside.size() - 1).getData());
        }
        // Another scheme is also claimed, but the unchanged count shows no intent goes out for it.
        int sent = host.outside.size();
        assertTrue(client.shouldOverrideUrlLoading(webView, "bankapp://pay/3"));
        host.idle();
        assertEquals(sent, host.outside.size());

        // A download is handed to a browser as ACTION_VIEW with CATEGORY_BROWSABLE, and the page
        // stays open.
        web(page, R.id.webview).getDownloadListener().onDownloadStart("https://h5.example/contract.pdf", "", "", "application/pdf", 1);
        host.idle();
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheBrowser() throws Exception {
        WebViewNoPaperActivity page = openH5("token", "P1", false);
        WebView webView = page.findViewById(R.id.webview);

        // A link to a different host is claimed and sent to the browser, and the WebView's last
        // loaded URL is still the first page.
        assertTrue(web(page, R.id.webview).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/today"));
        host.idle();
        assertEquals(Uri.parse("https://news.example/today"), host.outside.get(host.outside.size() - 1).getData());
        assertEquals(PAGE_URL, web(page, R.id.webview).getLastLoadedUrl());
    }

    @Test
    public void onlyThePagesOwnSiteGetsTheCamera() throws Exception {
        WebViewNoPaperActivity page = openH5("token", "P1", false);
        List<String> answers = new ArrayList<>();
        // Only the origin on PAGE_URL's host is granted, and it receives the resources it asked
        // for; the other origin is denied.
        for (String origin : new String[]{"https://h5.example/", "https://news.example/"}) {
            web(page, R.id.webview).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_VIDEO_CAPTURE};
                }

                public void grant(String[] resources) {
                    answers.add(origin + " " + Arrays.toString(resources));
                }

                public void deny() {
                    answers.add(origin + " denied");
                }
            });
        }
        // Idle before checking, because the grant or denial may be posted rather than made inline.
        host.idle();
        assertEquals(Arrays.asList("https://h5.example/ [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]",
                "https://news.example/ denied"), answers);
    }

    /**
     * The PDF screen is expected to load a data URL with NO_WRAP Base64, so the encoded text has
     * no line breaks in it.
     */
    private static String pdfUrl(byte[] pdf) {
        return "data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP);
    }

    @Test
    public void theFaqPageShowsTheUserManualFromTheAssets() throws Exception {
        // FAQ type 0 loads the manual from the app assets. The test reads the same file by a path
        // relative to the module directory, and the sign button stays hidden.
        send(NativeRouter.kFlutterFAQPageEvent, "{\"type\":0,\"title\":\"用户手册\"}");

        WebViewPDFActivity page = (WebViewPDFActivity) host.front();
        byte[] manual = Files.readAllBytes(Paths.get("src/main/assets/pdf/user_manual.pdf"));
        assertEquals(pdfUrl(manual), web(page, R.id.pdf_webview).getLastLoadedUrl());
        assertEquals("用户手册", text(page, R.id.area_title));
        assertEquals(View.GONE, page.findViewById(R.id.pdf_sign).getVisibility());
    }

    @Test
    public void theContractPdfIsSignedReloadedAndItsListenerGoesWithThePage() throws Exception {
        SignetStore.User user = signetUser(PIN);
        // The manual's bytes serve as the contract, since any valid PDF will do.
        byte[] contract = Files.readAllBytes(Paths.get("src/main/assets/pdf/user_manual.pdf"));
        SignetStore.Document document = server.server().signet.addDocument(user.msspId,
                "https://api.cloud.example/docs/contract.pdf", "1,100,100", contract);
        // The front activity's files directory is the app's own, which is where the PDF screen
        // reads enterprise.pdf.
        File files = host.front().getFilesDir();
        // the Flutter side downloads the document before it asks for the PDF page
        try (FileOutputStream out = new FileOutputStream(new File(files, "enterprise.pdf"))) {
            out.write(contract);
        }
        send(NativeRouter.kFlutterHomePageEvent, "{\"type\":100}");
        // The count is taken before the detail page opens, so the last assertion can show the page
        // removed the listener it added.
        int listeners = host.flutter.listenerCount(NativeRouter.kFlutterSignatureDetailPageEvent);
        send(NativeRouter.kFlutterSignatureDetailPageEvent, "{\"type\":103,\"msspId\":\"" + user.msspId
                + "\",\"signJobId\":\"" + document.job.id + "\",\"pin\":\"" + PIN + "\",\"jobStatus\":0}");
        WebViewPDFActivity page = (WebViewPDFActivity) host.front();
        assertEquals(pdfUrl(contract), web(page, R.id.pdf_webview).getLastLoadedUrl());

        // Tapping sign signs the job on the signet server and replies type 205 with that signature
        // and the PIN.
        page.findViewById(R.id.pdf_sign).performClick();
        host.idle();
        Map<?, ?> signed = reply(NativeRouter.kNativeSignatureDetailPageEvent);
        assertEquals(205, signed.get("type"));
        assertNotNull(document.job.signature);
        assertEquals(document.job.signature, ((Map<?, ?>) signed.get("data")).get("signature"));
        assertEquals(PIN, ((Map<?, ?>) signed.get("data")).get("pin"));

        // ISO-8859-1 maps each byte to one character and back, so the contract bytes stay intact
        // and the trailer makes a file that differs from the first.
        byte[] signedPdf = (new String(contract, "ISO-8859-1") + "% signed\n").getBytes("ISO-8859-1");
        try (FileOutputStream out = new FileOutputStream(new File(files, "enterprise_new.pdf"))) {
            out.write(signedPdf);
        }
        // Type 104 loads enterprise_new.pdf and reloads once with the sign button hidden;
        // isWanFirstSign true raises the popup, where sure replies 206 with the PIN and reject
        // replies 208.
        send(NativeRouter.kFlutterSignatureDetailPageEvent, "{\"type\":104,\"pin\":\"" + PIN + "\",\"isWanFirstSign\":true}");
        assertEquals(pdfUrl(signedPdf), web(page, R.id.pdf_webview).getLastLoadedUrl());
        assertEquals(1, web(page, R.id.pdf_webview).getReloadInvocations());
        assertEquals(View.GONE, page.findViewById(R.id.pdf_sign).getVisibility());
        rememberPin(page, true);
        Map<?, ?> remember = reply(NativeRouter.kNativeSignatureDetailPageEvent);
        assertEquals(206, remember.get("type"));
        assertEquals(PIN, ((Map<?, ?>) remember.get("data")).get("pin"));
        send(NativeRouter.kFlutterSignatureDetailPageEvent, "{\"type\":104,\"pin\":\"" + PIN + "\",\"isWanFirstSign\":true}");
        rememberPin(page, false);
        assertEquals(208, reply(NativeRouter.kNativeSignatureDetailPageEvent).get("type"));

        // Going back destroys the page and brings the listener count back to where it was.
        page.onBackPressed();
        host.idle();
        assertTrue(page.isDestroyed());
        assertEquals(listeners, host.flutter.listenerCount(NativeRouter.kFlutterSignatureDetailPageEvent));
    }
}
