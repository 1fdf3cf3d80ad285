/*
 * Hosts the paperless-flow web page in a WebView and links the page to native signing, file
 * picking and Flutter events. initData reads the start intent, registers one JsMethod per bridge
 * name, installs the navigation, chrome and download handlers, and then loads the page. A page
 * call named signData runs a chain of steps in order: signetSignIdToSignJobId, then signetSign,
 * then signFinished, and the result returns to the page through signDataNativeToH5. File requests
 * from the page are held in the two file callbacks until onActivityResult answers them. The
 * activity shares one progress dialog between page loads and URL handling.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.bean.ShowAlertBean;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.OpenNativeWebBean;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;
import cn.org.bjca.signet.unify.app.protocol.SignFinishedRequest;
import cn.org.bjca.signet.unify.app.protocol.SignIdToSignJobIdRequest;
import cn.org.bjca.signet.unify.app.protocol.SignIdToSignJobIdResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.FileUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.StatusBarUtil;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.signet.unify.app.utils.WebViewUtil;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.SignDataInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * @description 无纸化流程页面
 */
public class WebViewNoPaperActivity extends BaseActivity {

    //Flutter 事件类型
    private final int rootPageNativeEventTypeWanLoginOut = 4;
    private final int flutterCommonNativeEventTypeRememberPIN = 10013;
    private final int flutterCommonNativeEventTypeScanQR = 10014;
    private final int flutterCommonEventScanQRNativeToH5 = 10019;

    /**
     * Created in initView and filled in initData; onDestroy destroys it, so no call may reach it
     * after that.
     */
    private WebView webview;
    /**
     * Set in setLayout and used for every dialog and toast, including those raised from bridge
     * calls and HTTP callbacks.
     */
    private Context mContext;
    /**
     * Belongs to showProgressDialog and closeProgressDialog only; the AndroidUtils dialog used
     * around requests is a different one.
     */
    private ProgressDialog pDialog;
    /**
     * Both come from the start intent and are sent with each signing request; a screen opened by
     * openNativeWeb gets only "url", so these stay null there.
     */
    private String accessToken;
    private String wanBaseUrl;

    /**
     * These codes tell onActivityResult which chooser finished: gallery and video take the Uri
     * returned in the result, while the camera may instead use the file prepared beforehand.
     */
    public static final int REQUEST_CODE_CAMERA = 121;
    public static final int REQUEST_CODE_GALLERY = 122;
    public static final int REQUEST_CODE_VIDEO = 123;

    /**
     * Written by createImageFile and showDialog and read in onActivityResult; on API 23 and below
     * it holds a "file:" Uri string.
     */
    private String mCameraPhotoPath;
    private Uri photoURI;
    /**
     * At most one pending request is held for each API form: mFilePathCallback for
     * onShowFileChooser and nFilePathCallback for openFileChooser. onActivityResult answers the
     * request and clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> nFilePathCallback;

    private String TAG = WebViewNoPaperActivity.class.getSimpleName();

    @Override
    protected void setLayout() {
        // mContext has to be set here, before initData, because the bridge and loading code all
        // read it.
        setContentView(R.layout.activity_web_view_no_paper);
        mContext = WebViewNoPaperActivity.this;

        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        //设置状态栏透明
        StatusBarUtil.setTranslucentStatus(this);
        // When a dark status-bar theme cannot be applied, the method returns false and a fixed
        // status-bar color is used instead.
        if (!StatusBarUtil.setStatusBarDarkTheme(this, true)) {
            StatusBarUtil.setStatusBarColor(this, 0x55000000);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        webview = findViewById(R.id.webview);
    }

    /**
     * Returns true when this screen takes over the navigation and false when the WebView should
     * load it. The progress dialog is shown first; every branch that returns true closes it again,
     * and a load that goes ahead is closed by onPageFinished.
     */
    private boolean handleUrlLoading(String url) {
        showProgressDialog(mContext);
        String scheme, host;
        Uri uri = Uri.parse(url);
        scheme = uri.getScheme();
        host = uri.getHost();
        if (url.startsWith("http") || url.startsWith("https")) {
            // Only the site this screen was opened with loads here, where its pages reach the JS
            // objects; a page of another site opens in the browser.
            if (isPageOrigin(uri)) {
                // The dialog shown above stays up until onPageFinished closes it.
                return false;
            }
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            closeProgressDialog();
            return true;
        } else if ((TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host))) {
            // Urls without a scheme or host, such as "about:blank" (no host), are dropped without
            // loading.
            closeProgressDialog();
            return true;
        } else {
            boolean alipayFlag = false;
            boolean weixinFlag = false;
            // Only schemes containing "alipays" or "weixin" are passed to another app; every other
            // custom scheme is swallowed without loading.
            if (scheme.contains("alipays")) {
                alipayFlag = true;
            } else if (scheme.contains("weixin")) {
                weixinFlag = true;
            }
            // startActivity throws when no app handles the link; the failure is only logged, and
            // the code falls through to return true as well.
            try {
                if (alipayFlag || weixinFlag) {
                    // 支付宝/微信链接交给外部应用处理
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    closeProgressDialog();
                    return true;
                }
            } catch (Exception e) {
                LoggerUtil.LogE(TAG, "url-->" + url + "---e:" + e.getMessage());
            }
            closeProgressDialog();
            return true;
        }
    }

    /**
     * Whether uri is of the site (scheme, host and port) of the url this screen was opened with.
     */
    private boolean isPageOrigin(Uri uri) {
        Uri page = Uri.parse(getIntent().getStringExtra("url"));
        return TextUtils.equals(uri.getScheme(), page.getScheme()) && TextUtils.equals(uri.getHost(), page.getHost())
                && uri.getPort() == page.getPort();
    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void initData() {
        // "url" is the first page; "wanBaseUrl" and "accessToken" are used later by the signing
        // requests.
        String urlStr = getIntent().getStringExtra("url");
        wanBaseUrl = getIntent().getStringExtra("wanBaseUrl");
        accessToken =  getIntent().getStringExtra("accessToken");
        // The bridge objects are added before loadUrl, because WebView only exposes added
        // interfaces to pages loaded after the call. Each JsMethod instance knows its own name, so
        // page script calls, for example, showToast.postMessage("text").
        WebViewUtil.initWebView(webview);
        // 添加js交互接口类
        webview.addJavascriptInterface(new JsMethod("goBack"), "goBack");
        webview.addJavascriptInterface(new JsMethod("showAlertWithDoubleActions"), "showAlertWithDoubleActions");
        webview.addJavascriptInterface(new JsMethod("showToast"), "showToast");
        webview.addJavascriptInterface(new JsMethod("showLoading"), "showLoading");
        webview.addJavascriptInterface(new JsMethod("hideLoading"), "hideLoading");
        webview.addJavascriptInterface(new JsMethod("getSignetNetInfo"), "getSignetNetInfo");
        webview.addJavascriptInterface(new JsMethod("getUserInfo"), "getUserInfo");
        webview.addJavascriptInterface(new JsMethod("getApplyCloudCertInfo"), "getApplyCloudCertInfo");
        webview.addJavascriptInterface(new JsMethod("signData"), "signData");
        webview.addJavascriptInterface(new JsMethod("openNativeWeb"), "openNativeWeb");


        // Both the String and the WebResourceRequest forms of shouldOverrideUrlLoading go to
        // handleUrlLoading, so the rule is the same on old and new API levels.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 对于String类型的url，逻辑判断类似于下面WebResourceRequest类型的代码
                return handleUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrlLoading(request.getUrl().toString());
            }

            // This show and the close in onPageFinished bracket every page load, including
            // redirects that handleUrlLoading allows.
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog(mContext);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeProgressDialog();
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
        });

        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny decision runs on the UI thread, and only the page's own origin
                // is compared, as in isPageOrigin.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the site this screen was opened with gets the camera or microphone it asks for.
                        if (isPageOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // This is the older single-Uri chooser hook, which the platform WebChromeClient does
            // not declare, so it has no @Override. It is handled like onShowFileChooser, and
            // onActivityResult passes it only the first Uri.
            public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
                // An earlier request that is still pending is answered with null before it is
                // replaced, so every callback gets exactly one answer.
                if (nFilePathCallback != null) {
                    nFilePathCallback.onReceiveValue(null);
                }
                nFilePathCallback = filePathCallback;
                if ("image/*".equals(acceptType)) {
                    showDialog();
                } else if ("video/*".equals(acceptType)) {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO);
                } else {
                    // Only pictures and videos are offered; any other input is answered with none.
                    onActivityResult(REQUEST_CODE_GALLERY, RESULT_CANCELED, null);
                }
            }

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes[0].equals("image/*")) {
                    showDialog();
                } else if (acceptTypes[0].equals("video/*")) {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(takeVideoIntent, REQUEST_CODE_VIDEO);
                } else {
                    // Only pictures and videos are offered; any other input is answered with none.
                    onActivityResult(REQUEST_CODE_GALLERY, RESULT_CANCELED, null);
                }
                // Returning true tells WebView that this code owns the callback, so it must later
                // receive a value or null through onActivityResult.
                return true;
            }

            // Returning true marks console messages as handled, so WebView's default logging of
            // page console output does not happen.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });

        webview.setDownloadListener(new DownloadListener() {

            // Nothing is downloaded inside the WebView; the url is given to whatever app handles a
            // browsable VIEW intent, and this throws when no such app exists.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // 下载
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        // Loads only after all the bridges and clients above are in place.
        webview.loadUrl(urlStr);
    }


    /**
     * 显示选择对话框
     */
    private void showDialog() {
        // Both choices end in onActivityResult: the camera through REQUEST_CODE_CAMERA and the
        // album through REQUEST_CODE_GALLERY.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择照片");

        builder.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is taking a photo and item 1 is picking from the album, in the order of
                // the array above.
                if (which == 0) {
                    //调用相机拍照
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // If the file cannot be created, photoFile stays null; what then happens
                    // depends on the API branch below.
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        LoggerUtil.LogE(TAG, "Unable to create Image File" + ex.getMessage());
                    }

                    // Above API 23 the camera gets a FileProvider content Uri with read
                    // permission; on API 23 and below it gets a plain file Uri. A null file on the
                    // newer path still opens the camera, but without an output target.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (photoFile != null) {
                            photoURI = FileProvider.getUriForFile(mContext, "cn.org.bjca.signet.unify.app.fileprovider", photoFile);
                            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        }
                    } else {
                        if (photoFile != null) {
                            // This overwrites the plain path that createImageFile stored, adding
                            // "file:" so that onActivityResult can parse it as a Uri.
                            mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                        }
                    }
                    if (takePictureIntent != null) {
                        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
                    } else {
                        // With no usable file on the old path, the pending page callback is
                        // answered with null at once.
                        onActivityResult(REQUEST_CODE_CAMERA, RESULT_CANCELED, null);
                    }
                } else if (which == 1) {
                    Intent pickPhotoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickPhotoIntent.setType("image/*");
                    startActivityForResult(pickPhotoIntent, REQUEST_CODE_GALLERY);
                }
            }
        });
        // The dialog cannot be dismissed without a choice, because a dismissed dialog would leave
        // the page's file callback unanswered.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Creates an empty file named like "JPEG_<yyyyMMdd_HHmmss>_<random>.jpg" in the app's external
     * Pictures folder and records its absolute path in mCameraPhotoPath.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        mCameraPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    @Override
    protected void processLogic() {

    }

    /**
     * Also called directly with RESULT_CANCELED and null data to answer a file request with
     * nothing. In that case results stays null and both callbacks receive null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] results = null;

        // Check that the response is a good one
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_GALLERY) {
            // The gallery and video branches read data.getData(), so a RESULT_OK result must carry
            // data.
            results = new Uri[]{data.getData()};
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CAMERA) {
            // If there is not data, then we may have taken a photo
            if (data == null || data.getData() == null) {
                // A camera result that carries no data means the photo was written to the prepared
                // file. Above API 23 that is photoURI; otherwise it is the "file:" path stored in
                // showDialog.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    results = new Uri[]{photoURI};
                } else if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                results = new Uri[]{data.getData()};
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_VIDEO) {
            results = new Uri[]{data.getData()};
        }
        // Both callbacks are cleared after use, so a later result cannot answer an old request.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
        if (nFilePathCallback != null) {
            // The older single-Uri callback receives only the first Uri, or null when nothing was
            // chosen.
            nFilePathCallback.onReceiveValue(results == null ? null : results[0]);
            nFilePathCallback = null;
        }
    }

    /**
     * The back key is always consumed, so the page leaves this screen only through goBack, an
     * alert action, openNativeWeb or an expired login.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            //不做返回
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeProgressDialog();
        // The WebView is cleared and destroyed last, after the progress dialog is closed, so
        // nothing is left attached to it.
        webview.clearCache(true);
        webview.clearHistory();
        webview.destroy();
    }

    /**
     * One instance is created for each bridge name, and postMessage dispatches on that name. The
     * page sends a single string argument, which is JSON text for showAlertWithDoubleActions,
     * signData and openNativeWeb, and plain text for showToast.
     */
    public class JsMethod {

        private String jsFunctionName = "";

        public JsMethod(String jsFunctionName) {
            this.jsFunctionName = jsFunctionName;
        }

        /**
         * WebView runs this method on its own background thread, so each branch that calls
         * evaluateJavascript first moves to the UI thread through runOnUiThread.
         */
        @JavascriptInterface
        public void postMessage(String args) {
            switch (jsFunctionName) {
                case "goBack":
                    finish();
                    break;
                case "showAlertWithDoubleActions":
                    LoggerUtil.LogE(TAG, "showAlertWithDoubleActions-->" + args);
                    // Text that does not parse into an alert bean makes the screen close at once,
                    // in the else branch.
                    ShowAlertBean showAlertBean = JsonUtil.json2Object(args, ShowAlertBean.class);
                    if (showAlertBean != null) {
                        // The left action closes the screen; the right action runs no code of its
                        // own.
                        DialogUtil.showTipsListenerDialog(mContext, showAlertBean.getTitle(), showAlertBean.getMsg(), showAlertBean.getLeftActionTitle(), showAlertBean.getRightActionTitle(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                    } else {
                        finish();
                    }
                    break;
                case "showToast":
                    Toast.makeText(mContext, args, Toast.LENGTH_SHORT).show();
                    break;
                case "showLoading":
                    AndroidUtils.showProgressDialog(mContext);
                    break;
                case "hideLoading":
                    AndroidUtils.closeProgressDialog();
                    break;
                case "getSignetNetInfo":
                    // The extra string is pasted into the script unquoted, so it must be valid
                    // script text such as JSON. For example, {"a":1} gives
                    // getSignetNetInfoNativeToH5({"a":1}), and a missing extra gives
                    // getSignetNetInfoNativeToH5(null).
                    String configureInfo = getIntent().getStringExtra("configureInfo");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String method = "getSignetNetInfoNativeToH5(" + configureInfo + ")";
                            webview.evaluateJavascript(method, null);
                        }
                    });
                    break;
                case "getUserInfo":
                    String wanUserInfo = getIntent().getStringExtra("wanUserInfo");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String method = "getUserInfoNativeToH5(" + wanUserInfo + ")";
                            webview.evaluateJavascript(method, null);
                        }
                    });
                    break;
                case "getApplyCloudCertInfo":
                    // The stored apply info is read on the bridge thread and then placed as raw
                    // script text into getApplyCloudCertInfoNativeToH5.
                    final String applyInfo = FileUtil.readFromFile(mContext, "applyInfo.txt");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            String method = "getApplyCloudCertInfoNativeToH5(" + applyInfo + ")";
                            webview.evaluateJavascript(method, null);
                        }
                    });
                    break;
                case "signData":
                    // Only signId is taken from the page; the access token and the other values
                    // come from this screen's intent.
                    SignIdToSignJobIdRequest signIdToSignJobIdRequest = JsonUtil.json2Object(args, SignIdToSignJobIdRequest.class);
                    signetSignIdToSignJobId(signIdToSignJobIdRequest.getSignId());
                    break;
                case "openNativeWeb":
                    AndroidUtils.closeProgressDialog();
                    OpenNativeWebBean request = JsonUtil.json2Object(args, OpenNativeWebBean.class);
                    // The new screen is the same activity, started with only a "url" extra, and
                    // finish then removes the current screen from the stack.
                    Intent intent = new Intent(WebViewNoPaperActivity.this, WebViewNoPaperActivity.class);
                    intent.putExtra("url", request.getUrl());
                    startActivity(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 扫一扫签名通道码
     */
    private void signetQrChannel() {
        // Scans with the activity that NativeRouter supplies. Only a 32-character short code that
        // follows "longSignData=" in an https link is sent on to Flutter.
        Activity activity = NativeRouter.getContext();
        Utils.scanQrCode(activity, "", result -> {
            String errCode = result.getErrCode();
            if ("0x00000000".equals(errCode)) {
                String qrCode = result.getQrCode();
                LoggerUtil.LogE("unity", "qrCode--->" + qrCode);
                if (qrCode.contains("https://") && qrCode.contains("longSignData=")) {
                    int startIndex = qrCode.indexOf("longSignData=") + 13;
                    String subStr = qrCode.substring(startIndex);
                    if (subStr.length() == 32) {
                        Map<Object, Object> data = new HashMap<>();
                        data.put("qrType", "channel");
                        data.put("shortCode", subStr);
                        // This sends {"type":10014,"data":{"qrType":"channel","shortCode":subStr}}
                        // on the common event channel.
                        sendCommonEventToFlutter(flutterCommonNativeEventTypeScanQR, data);
                    } else {
                        DialogUtil.showLongToast(activity, "无法识别此二维码格式");
                    }
                } else {
                    DialogUtil.showLongToast(activity, "无法识别此二维码格式");
                }
            } else if ("0x11000001".equals(errCode)) {

            } else {
                // Any code other than the success code and the code handled by the empty branch
                // shows the message from the scanner.
                DialogUtil.showTipsDialog(activity, result.getErrMsg());
            }
        });
    }

    /**
     * First step of the signing chain: it posts the signId and the access token to queryjobid, and
     * on success passes the returned signJobId to signetSign.
     */
    private void signetSignIdToSignJobId(final String signId) {
        // 请求queryjobid接口
        SignIdToSignJobIdRequest request = new SignIdToSignJobIdRequest();
        request.setAccessToken(accessToken);
        request.setSignId(signId);

        // This dialog is closed in both onSuccess and onFailure before anything else is done.
        AndroidUtils.showProgressDialog(mContext);
        OkHttpUtil.postRequestAsync(mContext, wanBaseUrl + "/signJob/queryjobid", JsonUtil.object2Json(request),
                SignIdToSignJobIdResponse.class, new HttpResultCallBack<SignIdToSignJobIdResponse>() {
            @Override
            public void onSuccess(SignIdToSignJobIdResponse result) {
                AndroidUtils.closeProgressDialog();
                if ("0000".equals(result.getStatus())) {
                    // The PIN and msspId come from the start intent, so a screen opened with only
                    // a url passes nulls to signetSign.
                    final String pin = getIntent().getStringExtra("pin");
                    String msspId = getIntent().getStringExtra("msspId");
                    signetSign(msspId, result.getSignJobId(), signId, pin);
                } else if ("82000201".equals(result.getStatus())) {
                    // setResult runs before finish, so the caller receives errCode "82000201".
                    // Flutter then gets a root-page event with type 4.
                    DialogUtil.showDialog(mContext, "提示", "本次登录时效己到期，为了确保您的使用安全使用，请重新登录。",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.putExtra("errCode", "82000201");
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();

                                    Map<Object, Object> data = new HashMap<>();
                                    data.put("type", rootPageNativeEventTypeWanLoginOut);
                                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, data);
                                }
                            });
                } else {
                    // Any other status shows the server's message, and the chain stops here.
                    DialogUtil.showTipsDialog(mContext, result.getMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(mContext, msg);
            }
        });
    }

    /**
     * 签名获取签名结果
     *
     * @param msspID
     */
    private void signetSign(String msspID, String signJobId, final String signId, final String pin) {
        // Second step of the chain: it signs the job through the SDK, and on the success code
        // passes the first signature and the PIN reported back to signFinished.
        SignetApi.getInstance(mContext).signData(mContext, msspID, signJobId, pin,
                true, result -> {
            String errCode = result.getErrCode();
            if ("0x00000000".equals(errCode)) {
                // Only the first entry of the signature list is used.
                SignDataInfo signDataInfo = result.getSignDataInfoList().get(0);
                signFinished(signDataInfo.getSignature(), signId, result.getPin());
            } else if ("0x11000001".equals(errCode)) {

            } else {
                DialogUtil.showTipsDialog(mContext, result.getErrMsg());
            }
        });
    }

    /**
     * Last step of the chain: it posts the signature with the signId and the access token to
     * /signJob/sign, then hands the whole response to the page.
     */
    private void signFinished(String signResult, String signId, final String pin) {
        // 请求签名完成接口
        SignFinishedRequest request = new SignFinishedRequest();
        request.setAccessToken(accessToken);
        request.setSignId(signId);
        request.setSignResult(signResult);

        AndroidUtils.showProgressDialog(mContext);
        OkHttpUtil.postRequestAsync(mContext, wanBaseUrl + "/signJob/sign", JsonUtil.object2Json(request),
                ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
            @Override
            public void onSuccess(ResponseBase result) {
                AndroidUtils.closeProgressDialog();
                if ("0000".equals(result.getStatus())) {
                    // The full response bean is passed to the page as JSON in the call, for
                    // example signDataNativeToH5({"status":"0000",...}).
                    String method = "signDataNativeToH5(" + JsonUtil.object2Json(result) + ")";
                    webview.evaluateJavascript(method, null);

                    showShortToast("签名成功");

                    // The prompt is shown only when the start intent set isWanFirstSign to true;
                    // without that extra it is never shown.
                    final boolean isWanFirstSign = getIntent().getBooleanExtra("isWanFirstSign", false);
                    // 首次免密提示
                    if (isWanFirstSign) {
                        DialogUtil.showPswRequest(mContext, webview, isConfirm -> {
                            Map<Object, Object> data = new HashMap<>();

                            // Confirming sends the PIN to Flutter to be remembered, and declining
                            // sends an empty string; isRefresh is true in both cases.
                            if (isConfirm) data.put("pin", pin);
                            else data.put("pin", "");

                            data.put("isRefresh", true);
                            sendCommonEventToFlutter(flutterCommonNativeEventTypeRememberPIN, data);
                        });
                    }

                } else {
                    DialogUtil.showTipsDialog(mContext, result.getMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(mContext, msg);
            }
        });
    }

    /**
     * Nothing is shown while the activity is finishing, so no dialog is attached to a window that
     * is closing. One dialog is created and then reused, so repeated calls do not stack dialogs.
     */
    private synchronized void showProgressDialog(Context context) {
        if (((Activity) context).isFinishing()) return;
        if (null == pDialog) {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("请稍候...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        } else {
            pDialog.show();
        }
    }

    private synchronized void closeProgressDialog() {
        // The field is cleared only when the dialog was showing, so a created dialog that is not
        // showing is kept for the next show.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Wraps data as {"type":type,"data":data} and sends it on NativeRouter's common event channel.
     * It is static, so it depends on no screen instance.
     */
    public static void sendCommonEventToFlutter(int type, Map<Object, Object> data) {
        Map<Object, Object> rawData = new HashMap<>();
        rawData.put("type", type);
        rawData.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, rawData);
    }
}
