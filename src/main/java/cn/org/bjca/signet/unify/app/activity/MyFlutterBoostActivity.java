/*
 * Hosts Flutter pages in a FlutterBoost container and serves Flutter's common events. One listener
 * on kFlutterCommonEvent reads the integer "type" in each event's argument map and runs
 * certificate download, analysis, state lookup, PIN change, update, deletion, data and challenge
 * signing, QR scanning, ID-card OCR, dialogs, toasts or page navigation, then replies on
 * kNativeCommonEvent or through sendCommonEventToFlutter. Only one container holds that listener
 * at a time: the static remover is shared, commonEventOwner marks the holder, and the lifecycle
 * methods release it on finish or destroy so the next created or resumed container registers
 * again. The "modeType" argument picks the back end: 1 selects SignetApi paths, 3 selects CossApi
 * paths, and 2 does nothing in the handlers that switch on it. Certificate state per user is
 * cached through AppShareUtil under "CERT_STATE" plus service id plus msspID; the COSS update,
 * PIN, sign and challenge flows write it and getCertState reads it back.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.org.bjca.signet.component.core.bean.params.CoreApiConfigBean;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.ocr.activity.SignetOcrApi;
import cn.org.bjca.signet.component.ocr.callback.OcrCallBack;
import cn.org.bjca.signet.component.ocr.params.OcrResultParams;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.bean.CossClearCertResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;
import cn.org.bjca.signet.unify.app.callback.CameraPermissionCallBack;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.CertResultPage;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.flutter.RootPage;
import cn.org.bjca.signet.unify.app.flutter.lan.CossReqCert;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.FileUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.MapUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.coss.bean.SignDataResult;
import cn.org.bjca.unifysdk.coss.callback.SignDataCallBack;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.CertResult;

import com.froad.eid.unify.utils.StringUtil;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The lifecycle callbacks keep the shared event listener attached to a live container, while the
 * back key, permission and activity-result callbacks route their outcomes back to Flutter, to
 * CertResultPage or to a stored callback.
 */
public class MyFlutterBoostActivity extends FlutterBoostActivity {
    /**
     * Shared by every instance. A non-null value means a listener was registered, and
     * initCommonEvent registers only while it is null.
     */
    private static ListenerRemover remover;
    /**
     * Whether this container registered the common-event listener, which answers through it.
     */
    private boolean commonEventOwner;
    /**
     * Time in milliseconds of the last root-page back press that showed the exit toast. Starting
     * at 0 means the first press always shows the toast.
     */
    private long exitTime = 0;
    /**
     * Written from the event's "modeType" by the scan and sign events, and read by the scan switch
     * to choose the QR flow.
     */
    private int modeType;
    /**
     * Request code for FindBackCertActivity, started by the mode 1 PIN update and matched in
     * onActivityResult.
     */
    public static final int REQ_CERT_REQUEST_CODE = 100;
    /**
     * Request code sent by requestCameraPermission and matched in onRequestPermissionsResult.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 110;
    /**
     * Set by requestCameraPermission and called for each matching permission result. It is not
     * cleared afterwards, so a later result reuses it.
     */
    private CameraPermissionCallBack cameraPermissionCallBack;

    ////通用event
    private final int flutterCommonEventTypeGetChannel = 9999;   ///获取Channel
    private final int flutterCommonEventTypeShowToast = 10000;   //展示Toast
    private final int flutterCommonEventTypeShowLoading = 10001; //展示Loading
    private final int flutterCommonEventTypeHideLoading = 10002; //隐藏Loading
    private final int flutterCommonEventTypeShowAlert = 10003; //展示警报
    /**
     * Answered with a data map of environment name, server URLs and appId, taken from SERVER_ENV
     * or from signet_config.json.
     */
    private final int flutterCommonEventTypeGetHApiConfigure = 10004; //获取当前应用配置参数：环境名称、服务地址、appId等
    private final int flutterCommonEventTypeShowAlertWithDoubleActions = 10005; //// 两个button 的alert
    private final int flutterCommonEventTypeScanQR = 10006;      ///扫码
    /**
     * Handled by CossReqCert, which reports to CertResultPage rather than replying with a common
     * event.
     */
    private final int flutterCommonEventTypeDownloadCossCert = 10007;      ///下载证书
    /**
     * Answered by getCertState with flutterCommonNativeEventTypeCertState, and only when modeType
     * is 3.
     */
    private final int flutterCommonEventTypeGetCertState = 10009;
    /**
     * Analyses a passed-in certificate, or first fetches one when "signCert" is empty.
     */
    private final int flutterCommonEventTypeGetAnalyzedCert = 10010;  //解析证书
    private final int flutterCommonEventTypeUpdateCertPin = 10011; //更新pin
    private final int flutterCommonEventTypeDeleteCert = 10012; ///清除证书
    private final int flutterCommonEventTypeUpdateCert = 10013;       ///更新证书
    /**
     * Always runs on CossApi, whatever modeType says.
     */
    private final int flutterCommonEventTypeChallengeSign = 10014;    /////挑战签名
    private final int flutterCommonEventTypeSignData = 10015;      ///签名
    /**
     * Opens WebViewNoPaperActivity; some URLs also carry signing credentials.
     */
    private final int flutterCommonEventTypeOpenNativeWebPage = 10016; ///打开原生的webview
    private final int flutterCommonEventTypeOpenFlutterPage = 10017; ///打开flutter页面
    private final int flutterCommonEventTypeIdCardOCR = 10018;      ///身份证OCR识别

    ///公共的native event
    private final int flutterCommonNativeEventTypeGetChannel = 9999;   ////获取Channel
    private final int flutterCommonNativeEventTypeGetHApiConfigure = 10000; //获取当前应用配置参数：环境名称、服务地址、appId等
    private final int flutterCommonNativeEventTypeGetAppVersion = 10001; //APP 当前版本
    /// 用于alert 的事件分发
    private final int flutterCommonNativeEventTypeShowAlertConfirm = 10003; //展示警报 alert 的点击确定事件
    /**
     * Sent by both buttons of the two-button alert. The actionTitle tells them apart, and the left
     * button also adds inputText.
     */
    private final int flutterCommonNativeEventTypeExceptCancelAction = 10004; //展示警报 alert 的点击其他选项的事件

    /**
     * Carries the field map of an analysed certificate plus "source". Sent by getAnalyzedCert and
     * analyzedCertandGetcertState.
     */
    private final int flutterCommonNativeEventTypeAnalyzedCert = 10005; ////解析证书结果
    private final int flutterCommonNativeEventTypeCertState = 10006;
    /**
     * Sent by sendFlutterGetNewPin, wrapped as type plus data, after PIN changes and certificate
     * updates.
     */
    private final int flutterCommonNativeEventTypeUpdatePinFinished = 10007;
    /**
     * Sent with only "source" once a challenge signature succeeds and the certificate is cleared.
     */
    private final int flutterCommonNativeEventTypeDeleteCertSuc = 10008;
    /**
     * Sent by getCossCertAndRefreshFlutter with the re-analysed signing certificate after a
     * successful update.
     */
    private final int flutterCommonNativeEventTypeUpdateCertFinished = 10009;
    /**
     * Equals the public flutterCommonNativeEventTypeCossScanQRResult. The QR handlers send the
     * public constant.
     */
    private final int flutterCommonNativeEventTypeScanQRResult = 10002;

    /**
     * Sent by qrSign, qrDownloadCert, signetQrChannel and challengeSignAndSendQrScanEvent, each
     * time with "qrType" and "source".
     */
    public final static int flutterCommonNativeEventTypeCossScanQRResult = 10002; ///扫码结果
    /**
     * Same value, 10006, as flutterCommonEventTypeScanQR and flutterCommonNativeEventTypeCertState.
     */
    public final static int flutterCommonEventTypeCossScanQRResult = 10006;
    /**
     * Sent by sendFlutter with the challenge-sign result nested under "data".
     */
    private final int flutterCommonNativeEventTypeChallengeSignSuc = 10010;
    /**
     * Reply to the data-signing event from both signetSign and cossSign. It carries errCode and
     * errMsg, and a signature only on success.
     */
    private final int flutterCommonNativeEventTypeSignDataFinished = 10011;
    /**
     * Sent only when the OCR card type matches the requested side and the required fields pass
     * their checks.
     */
    private final int flutterCommonNativeEventTypeIdCardOCRResult = 10012;

    /**
     * Overwritten by challengeSign and cossQrAuthSign and read inside their later callbacks. A
     * second such event arriving before the first callback runs changes the values that callback
     * sees.
     */
    private String pin, msspId;
    /**
     * Written by the COSS download, challenge and authorised-QR events. The authorised-QR scan
     * callback passes this field's value on when the scan completes.
     */
    private HashMap serviceInfo;
    /**
     * Written by challengeSign and cossQrAuthSign. sendFlutter receives this field's value as it
     * stands when the callback fires.
     */
    private HashMap userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            //从保存状态重建时确保RootPage实例已创建
            RootPage.getInstance();
        }

        // Registers the common-event listener when no container holds it. Otherwise the current
        // owner keeps it.
        initCommonEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onKeyDown reads NativeRouter.currentPage to decide on back-key handling, so this
        // container's URL is recorded on every resume.
        NativeRouter.setCurrentPage(getUrl());
        // Takes up the listener if the previous owner released it while finishing. While another
        // container still holds it, this call does nothing.
        initCommonEvent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing container lets go of the common-event listener before the one below resumes
        // and takes it up.
        if (isFinishing()) {
            releaseCommonEvent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers destruction without a finishing pause, such as a configuration change. A
        // container that does not own the listener does nothing here.
        releaseCommonEvent();
    }

    /**
     * The common-event listener goes with the container that registered it; the next container
     * created or resumed registers it again.
     */
    private void releaseCommonEvent() {
        // Only the owner may remove the listener, so destroying a non-owning container leaves
        // another container's listener in place.
        if (commonEventOwner) {
            remover.remove();
            // Clearing the static reference is what lets the next initCommonEvent register afresh.
            remover = null;
            commonEventOwner = false;
        }
    }

    /**
     * Registers one listener whose lambda captures this instance. The code inside uses either this
     * container (intents, preferences) or NativeRouter.getContext() (dialogs, SDK calls), and the
     * latter may be a different activity.
     */
    private void initCommonEvent() {
        if (remover == null) {
            // The owner flag is set before registering, so releaseCommonEvent on this instance
            // removes what it added.
            commonEventOwner = true;
            //进行channel的监听
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterCommonEvent, (name, args) -> {
                LoggerUtil.LogE("MyFlutterBoostActivity", "Native收到flutter的事件===MyFlutterBoostActivity==：" + args.get("type"));
                // Looked up once per event and captured by the OCR callback, so OCR dialogs appear
                // on the activity that was current when the request arrived.
                Activity context = NativeRouter.getContext();
                // The "type" value must be an Integer. A missing type throws on unboxing, and
                // unknown values fall to default and are ignored.
                switch ((Integer) args.get("type")) {
                    case flutterCommonEventTypeUpdateCert:
                        updateCert(args);
                        break;
                    case flutterCommonEventTypeScanQR:  ///扫码
                        // The int cast needs a non-null Integer. The value is kept in the field
                        // and selects the QR flows below.
                        this.modeType = (int) args.get("modeType");
                        String qrType = (String) args.get("qrType");
                        switch (this.modeType) {
                            // Mode 1: "sign" and "download" only echo qrType back to Flutter,
                            // while "channel" opens the scanner and parses a short code. Other
                            // qrType values and mode 2 get no reply.
                            case 1:
                                if ("sign".equals(qrType)) {
                                    qrSign(args, qrType);
                                } else if ("download".equals(qrType)) {
                                    qrDownloadCert(args, qrType);
                                } else if ("channel".equals(qrType)) {
                                    signetQrChannel(args, qrType);
                                }

                                break;
                            case 2:

                                break;
                            // Mode 3 adds "authSign", which scans and challenge-signs natively.
                            // Any other qrType gets no reply.
                            case 3:
                                if ("authSign".equals(qrType)) {
                                    cossQrAuthSign(args, qrType);
                                } else if ("sign".equals(qrType)) {
                                    qrSign(args, qrType);
                                } else if ("download".equals(qrType)) {
                                    qrDownloadCert(args, qrType);
                                }
                                break;
                        }

                        break;
                    case flutterCommonEventTypeDownloadCossCert:  ///下载证书
                        // Kept in the field as well as passed to CossReqCert. The outcome goes to
                        // CertResultPage, and cancel does nothing.
                        serviceInfo = (HashMap) args.get("serviceInfo");
                        CossReqCert.startReqCert(args, serviceInfo, new LanReqCertCallBack() {
                            @Override
                            public void onSuccess(String errCode, String errMsg, Map certMap) {
                                // Passes false as the first argument, whereas onActivityResult
                                // passes true for the found-back certificate.
                                CertResultPage.getInstance().initCertResultSuccess(false, errCode, errMsg, certMap);
                            }

                            @Override
                            public void onFail(String errCode, String errMsg) {
                                CertResultPage.getInstance().initCertResultFail(false, errCode, errMsg);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        break;
                    case flutterCommonEventTypeGetHApiConfigure:
                        // The reply carries type 10000 and a data map of explain, baseUrl, appId,
                        // signetSdkUrl, signetCloudUrl and signetCloudH5Prefix.
                        HashMap map = new HashMap();
                        map.put("type", flutterCommonNativeEventTypeGetHApiConfigure);
                        Map data = new HashMap();
                        String serverEnv = AppShareUtil.getInfo(this, "SERVER_ENV");
                        // When SERVER_ENV is empty, appId and the SDK URL come from the bundled
                        // config and are trimmed; the other entries use the same fixed values as
                        // Online.
                        if (serverEnv.isEmpty()) {///未设置环境时读取signet_config.json
                            CoreApiConfigBean signetConfig = getSignetConfig();
                            data.put("explain", "Online");
                            data.put("baseUrl", "https://prod-app.server.example:7676/ASMSServer");
                            // getSignetConfig must yield a bean whose appId and service URL are
                            // set, or the trim calls throw.
                            data.put("appId", signetConfig.getAppId().trim());
                            data.put("signetSdkUrl", signetConfig.getSignetServUrl().trim());
                            data.put("signetCloudUrl", "https://api.cloud.example");
                            data.put("signetCloudH5Prefix", "/handCertProdApi");
                        } else {
                            // A SERVER_ENV other than Online or Dev leaves data empty, and the
                            // reply is still sent.
                            if ("Online".equals(serverEnv)) {
                                data.put("explain", serverEnv);
                                data.put("baseUrl", "https://prod-app.server.example:7676/ASMSServer");
                                data.put("appId", "YOUR_ONLINE_APP_ID");
                                data.put("signetSdkUrl", "https://prod-sdk.server.example:8443/MSSPServer/");
                                data.put("signetCloudUrl", "https://api.cloud.example");
                                data.put("signetCloudH5Prefix", "/handCertProdApi");
                            } else if ("Dev".equals(serverEnv)) {
                                data.put("explain", serverEnv);
                                data.put("baseUrl", "https://dev-app.server.example:7676/ASMSServer");
                                data.put("appId", "YOUR_DEV_APP_ID");
                                data.put("signetSdkUrl", "http://dev-sdk.server.example:8080/MSSPServer/");
                                data.put("signetCloudUrl", "https://api-sit.cloud.example:8082");
                                data.put("signetCloudH5Prefix", "/handCertApi");
                            }

                        }

                        map.put("data", data);
                        NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, map);
                        break;
                    case flutterCommonEventTypeGetAnalyzedCert: ///GetAnalyzedCert
                        getAnalyzedCert(args);
                        break;
                    case flutterCommonEventTypeUpdateCertPin:
                        updateCertPin(args);
                        break;
                    case flutterCommonEventTypeDeleteCert:
                        deleteCert(args);
                        break;
                    case flutterCommonEventTypeGetCertState:
                        getCertState(args);
                        break;
                    case flutterCommonEventTypeShowAlert:
                        String title = (String) args.get("title");
                        String msgAlert = (String) args.get("msg");
                        String actionTitle = (String) args.get("actionTitle");
                        // The dialog is posted with a 100 ms delay on the current thread's looper
                        // instead of being shown during event dispatch. It uses whatever activity
                        // is current when it runs.
                        new Handler(Looper.myLooper()).postDelayed(() -> {
                            DialogUtil.showDialog(NativeRouter.getContext(), title, msgAlert, actionTitle, v -> {
                                Map eventMap = new HashMap();
                                // actionTitle is echoed back so Flutter can match the tap.
                                eventMap.put("type", flutterCommonNativeEventTypeShowAlertConfirm);
                                eventMap.put("actionTitle", actionTitle);
                                NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, eventMap);
                            });
                        }, 100);
                        break;
                    case flutterCommonEventTypeShowAlertWithDoubleActions:
                        doubleActionsAlert(args);
                        break;
                    case flutterCommonEventTypeShowLoading: ///Loading

                        // Show and hide pair up through AndroidUtils. Hide also runs before a
                        // native web page opens.
                        AndroidUtils.showProgressDialog(NativeRouter.getContext());
                        break;
                    case flutterCommonEventTypeHideLoading: ///Loading

                        AndroidUtils.closeProgressDialog();
                        break;
                    case flutterCommonEventTypeShowToast:  //展示Toast
                        // The message text comes from args "msg", and the toast uses the current
                        // activity context.
                        Toast.makeText(NativeRouter.getContext(), (String) args.get("msg"), Toast.LENGTH_SHORT).show();
                        break;
                    case flutterCommonEventTypeGetChannel:  ///获取Channel
                        // The channel name is a fixed string. The reply goes through
                        // sendCommonEventToFlutter with the type as its own argument instead of a
                        // hand-built type/data map.
                        HashMap mapChannel = new HashMap();
                        mapChannel.put("channel", "AppStore");
                        NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeGetChannel, mapChannel);
                        break;
                    case flutterCommonEventTypeSignData://///签名
                        // The local variable shadows the field, and both get the value. 1 signs
                        // through SignetApi, 3 through CossApi, and any other value gets no reply.
                        int modeType = (int) args.get("modeType");
                        this.modeType = modeType;
                        if (modeType == 1) {
                            signetSign(args);
                        } else if (modeType == 3) {
                            cossSign(args);
                        }
                        break;
                    case flutterCommonEventTypeChallengeSign://///挑战签名
                        // Challenge signing does not read modeType.
                        challengeSign(args);
                        break;
                    case flutterCommonEventTypeOpenNativeWebPage:
                        // Any loading dialog is dismissed before the native WebView activity
                        // opens.
                        AndroidUtils.closeProgressDialog();
                        String url = (String) args.get("url");
                        // The intent is built from this container, not NativeRouter.getContext(),
                        // so the listener's owner launches the web page.
                        Intent intent = new Intent(this, WebViewNoPaperActivity.class);
                        intent.putExtra("url", url);
                        // Only URLs containing "pdfViewCA" or "order" get the PIN, msspId, token
                        // and base URL. This branch also needs a non-null Boolean
                        // "isWanFirstSign", and it writes "applyInfo" as JSON to applyInfo.txt.
                        if (url.contains("pdfViewCA") || url.contains("order")) {
                            String pin = (String) args.get("pin");
                            String mssid = (String) args.get("msspId");
                            String wanBaseUrl = (String) args.get("wanBaseUrl");
                            String accessToken = (String) args.get("accessToken");
                            boolean isWanFirstSign = (boolean) args.get("isWanFirstSign");
                            intent.putExtra("pin", pin);
                            intent.putExtra("msspId", mssid);
                            intent.putExtra("wanBaseUrl", wanBaseUrl);
                            intent.putExtra("accessToken", accessToken);
                            intent.putExtra("isWanFirstSign", isWanFirstSign);
                            FileUtil.writeToFile(this, "applyInfo.txt", MapUtil.map2Json((HashMap) args.get("applyInfo")));
                        }
                        // configureInfo and wanUserInfo are attached for every URL. The url itself
                        // must be non-null for the contains checks above.
                        String configureInfo = (String) args.get("configureInfo");
                        String wanUserInfo = (String) args.get("wanUserInfo");
                        intent.putExtra("configureInfo", configureInfo);
                        intent.putExtra("wanUserInfo", wanUserInfo);
                        startActivity(intent);
                        break;
                    case flutterCommonEventTypeOpenFlutterPage:
                        String routeName = (String) args.get("routeName");
                        // The whole args map, including its "type" key, is passed on as the page
                        // arguments.
                        NativeRouter.open(routeName, args);
                        break;
                    case flutterCommonEventTypeIdCardOCR:
                        String base64Photo = (String) args.get("base64Photo");
                        // The photo arrives as Base64 without line breaks, and NO_WRAP decoding
                        // gives the raw image bytes for the OCR call.
                        byte[] decode = Base64.decode(base64Photo, Base64.NO_WRAP);
                        int idPicType = (int) args.get("idPicType");
                        SignetOcrApi.decodeByBitmap(context, decode, new OcrCallBack() {
                            @Override
                            public void onOcrResult(OcrResultParams params) {
                                Log.e("TAG", "onOcrResult: " + params.toString());
                                Map eventMap = new HashMap();
                                // The result is accepted only if its card type matches the side
                                // Flutter asked for. Otherwise the retry tip is shown and Flutter
                                // gets no event.
                                if (idPicType == params.getIDCardType()) {
                                    eventMap.put("picType", idPicType);
                                    eventMap.put("routeName", args.get("routeName"));
                                    // Side 1 needs both a name and an ID number. Every other side
                                    // needs a validity period that isValidDateFormat accepts.
                                    if (idPicType == 1) {
                                        if (TextUtils.isEmpty(params.getUserName()) || TextUtils.isEmpty(params.getUserNum())) {
                                            DialogUtil.showTipsDialog(context, "识别失败请重新操作");
                                        } else {
                                            eventMap.put("realName", params.getUserName());
                                            eventMap.put("idNumber", params.getUserNum());
                                            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeIdCardOCRResult, eventMap);
                                        }
                                    } else {
                                        if (TextUtils.isEmpty(params.getUserIDCardPeriod()) || !isValidDateFormat(params.getUserIDCardPeriod())) {
                                            DialogUtil.showTipsDialog(context, "识别失败请重新操作");
                                        } else {
                                            eventMap.put("fileValidity", params.getUserIDCardPeriod());
                                            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeIdCardOCRResult, eventMap);
                                        }
                                    }
                                } else {
                                    DialogUtil.showTipsDialog(context, "识别失败请重新操作");
                                }
                            }

                        });
                        break;

                    default:
                        break;
                }

            });
        }
    }

    private static boolean isValidDateFormat(String dateText) {
        // Checks the whole string as two dotted dates joined by a hyphen. "2015.06.01-2035.06.01"
        // passes; "2015.6.1-2035.6.1" and "2015.06.01-" fail, because each date needs exactly 4, 2
        // and 2 digits.
        Pattern pattern = Pattern.compile("\\d{4}\\.\\d{2}\\.\\d{2}-\\d{4}\\.\\d{2}\\.\\d{2}");
        Matcher matcher = pattern.matcher(dateText);
        return matcher.matches();
    }

    //更新证书
    private void updateCert(Map<Object, Object> args) {
        // Handles only modeType 3, asking CossApi's process centre to update msspID's certificate
        // with the given PIN. Other modes return without any reply.
        Activity context = NativeRouter.getContext();
        int modeType = (int) args.get("modeType");
        String source = (String) args.get("source");
        switch (modeType) {
            case 3:
                HashMap serviceInfoMap = (HashMap) args.get("serviceInfo");
                String pin = (String) args.get("pin");
                HashMap userInfoMap = (HashMap<?, ?>) args.get("userInfo");
                String appId = (String) serviceInfoMap.get("serviceId");
                String baseUrl = (String) serviceInfoMap.get("baseUrl");
                // The cache key is "CERT_STATE" + serviceId + msspID. For example, serviceId "A1"
                // and msspID "U9" give "CERT_STATEA1U9", the same key that getCertState reads.
                String msspID = (String) userInfoMap.get("msspID");
                // 更新证书的处理中心
                CossApi.getInstance(context, appId, baseUrl).certProcessCenter(context, msspID, pin, result -> {
                    // 更新证书
                    String errCode = result.getErrCode();
                    String errMsg = result.getErrMsg();
                    String certState = result.getCertState();
                    if ("0x00000000".equals(errCode)) {
                        if (TextUtils.isEmpty(certState)) {   /// 返回空证书信息说明 已更新
                            // Flutter gets an empty PIN and an empty errCode, and the cached state
                            // is cleared. A fresh certificate is then fetched and analysed so the
                            // page can redraw.
                            sendFlutterGetNewPin("", "", source);
                            AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, "");
                            // 更新证书成功之后需要重新拿到最新的证书信息
                            getCossCertAndRefreshFlutter(appId, baseUrl, msspID, source);
                            DialogUtil.showTipsDialog(context, "更新证书成功");
                        } else {  ///证书尚未生成，请等待证书导入
                            // A non-empty certState is both sent as errCode and cached.
                            sendFlutterGetNewPin("", certState, source);
                            AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, certState);
                            DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                        }
                    } else {
                        if ("89004041".equals(errCode)) {   //证书过期不能更新
                            // The code is reported to Flutter, shown as a tip, and cached.
                            sendFlutterGetNewPin("", errCode, source);
                            DialogUtil.showTipsDialog(context, "签名失败，当前证书已过期且无法更新，请重新下证。");
                            AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, errCode);
                        } else if ("0x11000001".equals(errCode)) {
                        } else {   //其他情况
                            // For other errors, any returned certState is cached. 89003038 is
                            // checked in certState, not in errCode; anything else shows the SDK's
                            // message with no Flutter event.
                            if (!TextUtils.isEmpty(certState)) {
                                AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, certState);
                            }
                            if ("89003038".equals(certState)) {   //证书尚未生成，请等待证书导入
                                sendFlutterGetNewPin("", certState, source);
                                DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                            } else {  /// 直接展示返回的错误信息
                                DialogUtil.showTipsDialog(context, errMsg);
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Fetches only the SM2 signing certificate, analyses it and sends it as type 10009. If the SDK
     * call fails, only a tip is shown.
     */
    private void getCossCertAndRefreshFlutter(String appId, String baseUrl, String msspID, String source) {
        Activity context = NativeRouter.getContext();
        CossApi.getInstance(context, appId, baseUrl).getCert(context, msspID, CertType.SM2_SIGN_CERT, getCertResult -> {
            if ("0x00000000".equals(getCertResult.getErrCode())) {
                HashMap<CertType, String> certMap = getCertResult.getUserCertMap();
                HashMap<String, String> certStringMap = new HashMap<>();
                certStringMap.put("SM2_SIGN_CERT", certMap.get(CertType.SM2_SIGN_CERT));
                CertResult certResult = null;
                // The map has a single entry, so the loop analyses that certificate when it is
                // non-empty and leaves certResult null otherwise.
                for (String value : certStringMap.values()) {
                    if (!TextUtils.isEmpty(value)) {
                        certResult = SignetApi.getInstance(NativeRouter.getContext()).analyzeCert(value);
                        break;
                    }
                }
                Map eventMap = new HashMap();
                eventMap.put("source", source);
                eventMap.put("certInfo", MapUtil.object2Map(certResult));
                // errCode is always empty on this path.
                eventMap.put("errCode", "");
                // certInfo carries the freshly analysed signing cert.
                NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeUpdateCertFinished, eventMap);
            } else {
                DialogUtil.showTipsDialog(context, getCertResult.getErrMsg());
            }
        });
    }

    /**
     * Proves the PIN with a challenge signature before clearing the certificate: mode 1 uses
     * SignetApi and mode 3 uses CossApi. Mode 2 and other modes do nothing.
     */
    private void deleteCert(Map<Object, Object> args) {
        Activity context = NativeRouter.getContext();
        String pin = (String) args.get("pin");
        String source = (String) args.get("source");
        int modeType = (int) args.get("modeType");
        switch (modeType) {
            case 1:
                String msspId = (String) args.get("msspId");
                SignetApi.getInstance(context).challengeSign(context, msspId, pin, false, result -> {
                    if (result.getErrCode().equalsIgnoreCase("0x00000000")) {
                        // clearCert returns synchronously inside the sign callback. On success,
                        // type 10008 is sent with only the source.
                        SignetBaseResult baseResult = SignetApi.getInstance(context).clearCert(context, msspId);
                        if (baseResult.getErrCode().equalsIgnoreCase("0x00000000")) {
                            Map eventMap = new HashMap();
                            eventMap.put("source", source);
                            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeDeleteCertSuc, eventMap);
                        } else {
                            DialogUtil.showShortToast(context, baseResult.getErrMsg());
                        }
                    } else {
                        DialogUtil.showShortToast(context, result.getErrMsg());
                    }
                });

                break;
            case 2:
                break;
            case 3:
                HashMap<Object, Object> userMap = (HashMap) args.get("userInfo");
                HashMap serviceMap = (HashMap) args.get("serviceInfo");
                String cossSession = (String) userMap.get("msspID");
                String cossAppID = (String) serviceMap.get("serviceId");
                String cossServUrl = (String) serviceMap.get("baseUrl");
                CossApi cossApi = CossApi.getInstance(context, cossAppID, cossServUrl);
                cossApi.challengeSign(context, cossSession, pin, false, new SignDataCallBack() {
                    @Override
                    public void onSignData(SignDataResult signDataResult) {
                        // Clearing goes ahead on success or when UpdateCertUtils.isErrorCode
                        // accepts the code, so some sign failures still allow deletion. Other
                        // failures show a toast.
                        if (!signDataResult.getErrCode().equalsIgnoreCase("0x00000000") && !UpdateCertUtils.isErrorCode(signDataResult.getErrCode())) {
                            DialogUtil.showShortToast(context, signDataResult.getErrMsg());
                        } else {
                            CossClearCertResult clearCertResult = cossApi.clearCert(context, cossSession);
                            if (clearCertResult.getErrCode().equalsIgnoreCase("0x00000000")) {
                                Map eventMap = new HashMap();
                                eventMap.put("source", source);
                                NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeDeleteCertSuc, eventMap);
                            } else {
                                DialogUtil.showShortToast(context, clearCertResult.getErrMsg());
                            }
                        }
                    }
                });
                break;
        }


    }

    /**
     * Without a "signCert" argument, the certificate is fetched first (mode 1 from SignetApi, mode
     * 3 from CossApi) and analysed in the callback. With one, it is analysed at once and sent as
     * type 10005.
     */
    private void getAnalyzedCert(Map<Object, Object> args) {
        Activity context = NativeRouter.getContext();
        //未传入证书时先获取证书再解析
        int modeType = (int) args.get("modeType");
        String source = (String) args.get("source");
        switch (modeType) {
            case 1:
                String certInfo = (String) args.get("signCert");
                if (TextUtils.isEmpty(certInfo)) {
                    getSignetCert(context, args, certMap -> analyzedCertandGetcertState(args, certMap));
                } else {
                    // Both modes analyse through SignetApi. A null field map is still sent,
                    // without a source.
                    Map map = MapUtil.object2Map(SignetApi.getInstance(NativeRouter.getContext()).analyzeCert(certInfo));
                    if (map != null) {
                        map.put("source", source);
                    }
                    NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeAnalyzedCert, map);
                }

                break;
            case 2:
                break;

            case 3:
                String cossCert = (String) args.get("signCert");
                if (TextUtils.isEmpty(cossCert)) {
                    getCossCert(context, args, certMap -> analyzedCertandGetcertState(args, certMap));
                } else {
                    Map map = MapUtil.object2Map(SignetApi.getInstance(NativeRouter.getContext()).analyzeCert(cossCert));
                    if (map != null) {
                        map.put("source", source);
                    }
                    NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeAnalyzedCert, map);
                }
                break;
            default:

                break;
        }
    }

    /**
     * 解析证书并发送给Flutter
     *
     * @param args    业务参数
     * @param certMap 待解析的证书MAP
     */
    private void analyzedCertandGetcertState(Map<Object, Object> args, Map<String, String> certMap) {
        // A null certMap, which getSignetCert passes when every certificate is empty, ends here,
        // and Flutter gets no reply.
        String source = (String) args.get("source");
        if (certMap == null) {
            return;
        }
        CertResult certResult = null;
        // Only the first non-empty value is analysed. With several certificates, the choice
        // follows HashMap iteration order, which Java does not define.
        for (String value : certMap.values()) {
            if (!TextUtils.isEmpty(value)) {
                certResult = SignetApi.getInstance(NativeRouter.getContext()).analyzeCert(value);
                break;
            }
        }
        Map map = MapUtil.object2Map(certResult);
        if (map != null) {
            map.put("source", source);
        }
        NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeAnalyzedCert, map);
    }

    /**
     * serviceInfo and userInfo must both be present. The callback gets a one-entry map keyed
     * "SM2_SIGN_CERT" whose value may be null; on failure only a tip is shown and the callback is
     * never called.
     */
    private void getCossCert(Activity context, Map<Object, Object> args, GetCertCallBack callBack) {
        HashMap serviceInfoMap = (HashMap) args.get("serviceInfo");
        String cossServUrl = (String) serviceInfoMap.get("baseUrl");
        String appId = (String) serviceInfoMap.get("serviceId");
        HashMap userInfoMap = (HashMap<?, ?>) args.get("userInfo");
        String msspID = (String) userInfoMap.get("msspID");
        CossApi cossApi = CossApi.getInstance(context, appId, cossServUrl);
        cossApi.getCert(context, msspID, CertType.SM2_SIGN_CERT, getCertResult -> {
            if ("0x00000000".equals(getCertResult.getErrCode())) {
                HashMap<CertType, String> certMap = getCertResult.getUserCertMap();
                Map<String, String> certStringMap = new HashMap<>();
                certStringMap.put("SM2_SIGN_CERT", certMap.get(CertType.SM2_SIGN_CERT));
                callBack.getCertResult(certStringMap);
            } else {
                DialogUtil.showTipsDialog(context, getCertResult.getErrMsg());
            }

        });
    }

    private void getSignetCert(Activity context, Map<Object, Object> map, GetCertCallBack callBack) {
        String msspId = (String) map.get("msspId");
        // Synchronous: getUserCert returns directly, so the callback runs before this method
        // returns. Keys are the enum's toString, and empty values are dropped.
        cn.org.bjca.signet.component.core.bean.results.GetCertResult getCertResult = SignetApi.getInstance(context).getUserCert(context, msspId, cn.org.bjca.signet.component.core.enums.CertType.ALL_CERT);
        if ("0x00000000".equals(getCertResult.getErrCode())) {
            HashMap<cn.org.bjca.signet.component.core.enums.CertType, String> certMap = getCertResult.getUserCertMap();
            Map<String, String> certStringMap = new HashMap<>();
            for (java.util.Map.Entry<cn.org.bjca.signet.component.core.enums.CertType, String> entry : certMap.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    certStringMap.put(key, value);
                }
            }

            // When every certificate is empty, the callback gets null rather than an empty map.
            if (certStringMap.size() == 0) {
                callBack.getCertResult(null);
                return;
            }

            callBack.getCertResult(certStringMap);
        } else {
            DialogUtil.showTipsDialog(context, getCertResult.getErrMsg());
        }

    }

    /**
     * Receives certificate strings keyed by type name, or null when none were found.
     */
    public interface GetCertCallBack {
        public void getCertResult(Map<String, String> certMap);
    }

    private void getCertState(Map<Object, Object> args) {
        // Answers only modeType 3, from the cached CERT_STATE value. Without userInfo it sends an
        // empty certState; other modes send nothing.
        int modeType = (int) args.get("modeType");
        String source = (String) args.get("source");
        if (modeType == 3) {
            HashMap serviceInfoMap = (HashMap) args.get("serviceInfo");
            HashMap userInfoMap = (HashMap<?, ?>) args.get("userInfo");
            String certState = "";
            if (userInfoMap != null) {
                String appId = (String) serviceInfoMap.get("serviceId");
                String msspID = (String) userInfoMap.get("msspID");
                certState = AppShareUtil.getInfo(NativeRouter.getContext(), "CERT_STATE" + appId + msspID);
            }

            Map eventMapCoss = new HashMap();
            eventMapCoss.put("certState", certState);
            eventMapCoss.put("source", source);
            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeCertState, eventMapCoss);
        }


    }

    private void updateCertPin(Map<Object, Object> args) {
        // userInfo must be present in both modes. Mode 1 reads the "msspId" key and mode 3 reads
        // "msspID".
        Activity context = NativeRouter.getContext();
        HashMap<Object, Object> userInfoMap = (HashMap) args.get("userInfo");
        int modeType = (int) args.get("modeType");
        String source = (String) args.get("source");
        switch (modeType) {
            case 1:
                Intent it = new Intent(context, FindBackCertActivity.class);
                String accessToken = (String) userInfoMap.get("accessToken");
                String mobile = (String) userInfoMap.get("mobile");
                String msspId = (String) userInfoMap.get("msspId");
                it.putExtra("accessToken", accessToken);
                it.putExtra("mobile", mobile);
                it.putExtra("msspId", msspId);
                // Started from NativeRouter.getContext() with request code 100. The result arrives
                // in that activity's onActivityResult, which in this class fills CertResultPage.
                context.startActivityForResult(it, REQ_CERT_REQUEST_CODE);
                break;
            case 2:
                break;
            case 3:
                String cossSession = (String) userInfoMap.get("msspID");
                HashMap serviceInfoMap = (HashMap) args.get("serviceInfo");
                String cossAppID = (String) serviceInfoMap.get("serviceId");
                String cossServUrl = (String) serviceInfoMap.get("baseUrl");
                //获取新的密码pin
                CossApi cossApi = CossApi.getInstance(context, cossAppID, cossServUrl);
                // Mode 3 runs CossApi's PIN modification and reports the resulting PIN, or a
                // certificate-state code, through sendFlutterGetNewPin.
                cossApi.modifyPin(context, cossSession, "", "", true, new CossModifyPinCallBack() {
                    @Override
                    public void onModifyPinResult(CossModifyPinResult cossModifyPinResult) {
                        String errCode = cossModifyPinResult.getErrCode();
                        if (errCode.equalsIgnoreCase("0x00000000")) {
                            // On success with a non-empty certState, the cached state becomes
                            // 0x82400001 and the update dialog runs. The certState it reports is
                            // then sent with the new PIN.
                            if (!TextUtils.isEmpty(cossModifyPinResult.getCertState())) {
                                AppShareUtil.setInfo(context, "CERT_STATE" + cossAppID + cossSession, "0x82400001");
                                UpdateCertUtils.updateCert(context, cossApi, cossAppID, cossSession, cossModifyPinResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                                    @Override
                                    public void onResult(String certState) {
                                        sendFlutterGetNewPin(cossModifyPinResult.getPin(), certState, source);
                                    }
                                }, null);
                            } else {
                                sendFlutterGetNewPin(cossModifyPinResult.getPin(), "", source);
                            }
                        } else {
                            // 89004042 starts an update using the SDK message and later reports an
                            // empty PIN. 89004041 caches the code, shows the download prompt and
                            // reports the code at once. 89003038 only caches the code and shows a
                            // tip.
                            if (errCode.equals("89004042")) {
                                AppShareUtil.setInfo(context, "CERT_STATE" + cossAppID + cossSession, errCode);
                                UpdateCertUtils.updateCert(context, cossApi, cossAppID, cossSession, cossModifyPinResult.getPin(), cossModifyPinResult.getErrMsg(), new UpdateCertUtils.CertResultCallback() {
                                    @Override
                                    public void onResult(String certState) {
                                        sendFlutterGetNewPin("", certState, source);
                                    }
                                }, null);
                            } else if (errCode.equals("89004041")) {
                                AppShareUtil.setInfo(context, "CERT_STATE" + cossAppID + cossSession, errCode);
                                UpdateCertUtils.expireCannotUpdateToDownCert(context, null, cossModifyPinResult.getErrMsg(), source);
                                sendFlutterGetNewPin("", errCode, source);
                            } else if (errCode.equals("89003038")) {
                                AppShareUtil.setInfo(context, "CERT_STATE" + cossAppID + cossSession, errCode);
                                DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                            } else {
                                DialogUtil.showShortToast(context, cossModifyPinResult.getErrMsg());
                            }
                        }

                    }
                });

                break;
        }
    }

    /**
     * 发送Pin信息到Flutter页面
     *
     * @param newPin 新的pin，为空时不发送
     */
    private void sendFlutterGetNewPin(String newPin, String errCode, String source) {
        // errCode may hold an empty string, a certState or an SDK code, depending on the caller.
        // The map is wrapped as type 10007, and its data gets "pin" only when the PIN is
        // non-empty.
        HashMap map = new HashMap();
        map.put("type", flutterCommonNativeEventTypeUpdatePinFinished);
        Map data = new HashMap();
        if (StringUtil.isNotEmpty(newPin)) {
            data.put("pin", newPin);
        }
        data.put("errCode", errCode);
        data.put("source", source);
        map.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, map);
    }

    /**
     * Two-button alert posted 100 ms later on the calling thread's Handler. The left title is
     * bound to the sure listener and also returns the typed text; the right title is bound to
     * cancel. Both reply with type 10004.
     */
    private void doubleActionsAlert(Map<Object, Object> args) {
        String title = (String) args.get("title");
        String msg = (String) args.get("msg");
        String hintText = (String) args.get("hintText");
        String leftActionTitle = (String) args.get("leftActionTitle");
        String rightActionTitle = (String) args.get("rightActionTitle");
        new Handler().postDelayed(() -> {
            UnifyDialog dialog = new UnifyDialog(NativeRouter.getContext());
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setHintText(hintText);
            dialog.setOnSureClickListener(leftActionTitle, (view, inputText) -> {
                Map eventMap = new HashMap();
                eventMap.put("type", flutterCommonNativeEventTypeExceptCancelAction);
                eventMap.put("actionTitle", leftActionTitle);
                eventMap.put("inputText", inputText);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, eventMap);
            });
            dialog.setOnCancelClickListener(rightActionTitle, view -> {
                Map eventMap = new HashMap();
                eventMap.put("type", flutterCommonNativeEventTypeExceptCancelAction);
                eventMap.put("actionTitle", rightActionTitle);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, eventMap);
            });
            dialog.show();
        }, 100);
    }

    private void challengeSign(Map<Object, Object> args) {
        serviceInfo = (HashMap) args.get("serviceInfo");
        // serviceInfo and userInfo must be present. The fields are set here and read again when
        // the CossApi result arrives.
        String appID = (String) serviceInfo.get("serviceId");
        String cossServUrl = (String) serviceInfo.get("baseUrl");
        userInfo = (HashMap<?, ?>) args.get("userInfo");
        msspId = (String) userInfo.get("msspID");
        pin = (String) args.get("pin");
        String source = (String) args.get("source");
        Activity context = NativeRouter.getContext();
        CossApi cossApi = CossApi.getInstance(context, appID, cossServUrl);
        cossApi.challengeSign(context, msspId, pin, true, signDataResult -> {
            String errCode = signDataResult.getErrCode();
            if ("0x00000000".equals(errCode)) {
                // Success with a non-empty certState caches 0x82400001 and shows the update
                // prompt. Flutter is told only once the update dialog reports back.
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    AppShareUtil.setInfo(context, "CERT_STATE" + appID + msspId, "0x82400001");
                    UpdateCertUtils.updateCert(context, cossApi, appID, msspId, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String certState) {
                            sendFlutter(signDataResult, userInfo, source);
                        }
                    }, null);
                } else {
                    // A clean success clears the cached state, so later getCertState calls report
                    // an empty state.
                    AppShareUtil.setInfo(context, "CERT_STATE" + appID + msspId, "");
                    sendFlutter(signDataResult, userInfo, source);
                }

            } else {
                // For this code, nothing is shown and no event is sent.
                if ("0x11000001".equals(errCode)) {
                } else {
                    if (errCode.equals("89004042")) {   ///更新证书
                        AppShareUtil.setInfo(context, "CERT_STATE" + appID + msspId, errCode);
                        // After an update triggered by 89004042, Flutter still gets the original
                        // sign result through sendFlutter.
                        UpdateCertUtils.updateCert(context, cossApi, appID, msspId,
                                signDataResult.getPin(), "签名失败，当前证书已过期。", new UpdateCertUtils.CertResultCallback() {
                                    @Override
                                    public void onResult(String certState) {
                                        sendFlutter(signDataResult, userInfo, source);
                                    }
                                }, new UpdateCertUtils.CertCancelCallback() {
                                    @Override
                                    public void onCancel() {
                                    }
                                });
                    } else if (errCode.equals("89004041")) {

                        AppShareUtil.setInfo(context, "CERT_STATE" + appID + msspId, errCode);
                        // Only the download prompt is shown; no challenge-sign event follows.
                        UpdateCertUtils.expireCannotUpdateToDownCert(context, null);
                    } else if (errCode.equals("89003038")) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + appID + msspId, errCode);
                        DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                    } else {
                        DialogUtil.showTipsDialog(context, signDataResult.getErrMsg());
                    }
                }

            }
        });
    }

    private void sendFlutter(SignDataResult signDataResult, HashMap userInfoMap, String source) {
        // Nests the sign result fields, userInfo and source under "data", with type 10010 at the
        // top level.
        Map eventMapChallengeSign = new HashMap();
        Map data = new HashMap();
        Map signResult = MapUtil.object2Map(signDataResult);
        data.put("signResult", signResult);
        data.put("userInfo", userInfoMap);
        data.put("source", source);
        eventMapChallengeSign.put("type", flutterCommonNativeEventTypeChallengeSignSuc);
        eventMapChallengeSign.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, eventMapChallengeSign);
    }

    private void cossSign(Map<Object, Object> args) {

        // Signs signJobId with CossApi. Successes and unhandled errors reply with type 10011,
        // while the certificate-state codes lead into update or download flows instead.
        Activity context = NativeRouter.getContext();
        HashMap userInfoMap = (HashMap<?, ?>) args.get("userInfo");
        String msspID = (String) userInfoMap.get("msspID");
        HashMap serviceInfoMap = (HashMap) args.get("serviceInfo");
        String appId = (String) serviceInfoMap.get("serviceId");
        String baseUrl = (String) serviceInfoMap.get("baseUrl");
        String signJobId = (String) args.get("signJobId");
        String pin = (String) args.get("pin");
        String source = (String) args.get("source");
        CossApi cossApi = CossApi.getInstance(context, appId, baseUrl);
        cossApi.signData(context, msspID, signJobId, pin, true, signDataResult -> {
            String errCode = signDataResult.getErrCode();
            if ("0x00000000".equals(errCode)) {
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, "0x82400001");
                    UpdateCertUtils.updateCert(context, cossApi, appId, msspID, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String certState) {
                            // The reply is sent only after the update dialog reports back, and it
                            // carries the sign call's errCode and signature.
                            Map eventMap = new HashMap();
                            eventMap.put("signature", signDataResult.getSignature());
                            eventMap.put("errCode", errCode);
                            eventMap.put("errMsg", signDataResult.getErrMsg());
                            eventMap.put("source", source);
                            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeSignDataFinished, eventMap);
                        }
                    }, null);
                } else {
                    Map eventMap = new HashMap();
                    eventMap.put("errCode", errCode);
                    eventMap.put("errMsg", signDataResult.getErrMsg());
                    eventMap.put("signature", signDataResult.getSignature());
                    eventMap.put("source", source);
                    NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeSignDataFinished, eventMap);
                }

            } else {
                if ("0x11000001".equals(errCode)) {
                } else {
                    if (errCode.equals("89004042")) {   ///更新证书
                        AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, errCode);
                        // Both update callbacks are null here, so Flutter gets no reply from this
                        // path.
                        UpdateCertUtils.updateCert(context, cossApi, appId, msspID, signDataResult.getPin(), "签名失败，当前证书已过期。", null, null);
                    } else if (errCode.equals("89004041")) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, errCode);
                        // When the download prompt reports back, the signature detail page is
                        // closed.
                        UpdateCertUtils.expireCannotUpdateToDownCert(context, new UpdateCertUtils.CertResultCallback() {
                            @Override
                            public void onResult(String certState) {
                                NativeRouter.close(NativeRouter.SIGNATURE_DETAIL_PAGE);
                            }
                        });
                    } else if (errCode.equals("89003038")) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, errCode);
                        DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                    } else {
                        // Other failures reply without a signature.
                        Map eventMap = new HashMap();
                        eventMap.put("errCode", errCode);
                        eventMap.put("errMsg", signDataResult.getErrMsg());
                        eventMap.put("source", source);
                        NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeSignDataFinished, eventMap);
                    }
                }

            }
        });
    }


    private void signetSign(Map<Object, Object> args) {
        // Mode 1 signing through SignetApi. On success, the first entry of the sign result list
        // supplies the signature, so an empty list throws; signId from the request is echoed back
        // with the PIN.
        Activity context = NativeRouter.getContext();
        String msspId = (String) args.get("msspId");
        String signJobId = (String) args.get("signJobId");
        String pin = (String) args.get("pin");
        String source = (String) args.get("source");
        SignetApi.getInstance(context).signData(context, msspId, signJobId, pin, true, result -> {
            String errCode = result.getErrCode();
            if ("0x00000000".equals(errCode)) {
                Map eventMap = new HashMap();
                eventMap.put("signId", args.get("signId"));
                eventMap.put("signature", result.getSignDataInfoList().get(0).getSignature());
                eventMap.put("pin", result.getPin());
                eventMap.put("errCode", errCode);
                eventMap.put("errMsg", result.getErrMsg());
                eventMap.put("source", source);
                NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeSignDataFinished, eventMap);
            } else if ("0x11000001".equals(errCode)) {
            } else {
                DialogUtil.showTipsDialog(context, result.getErrMsg());
            }

        });
    }

    private void cossQrAuthSign(Map<Object, Object> args, String qrType) {
        // authInfo and userInfo must be present. The fields set below are read again inside the
        // scan callback, and the prompt names the authorizer.
        HashMap authMap = (HashMap) args.get("authInfo");
        String authorizerName = (String) authMap.get("authorizerName");
        String authorizerId = (String) authMap.get("authorizerId");
        userInfo = (HashMap<?, ?>) args.get("userInfo");
        serviceInfo = (HashMap) args.get("serviceInfo");
        msspId = (String) userInfo.get("msspID");
        pin = (String) args.get("pin");
        String source = (String) args.get("source");

        Activity context = NativeRouter.getContext();
        Utils.scanQrCode(context, "即将代用 " + authorizerName + " 授权的证书\n进行扫码签名", new Utils.QRCodeScanResultsListener() {
            @Override
            public void qrCodeListener(QrResultBean qrCodeBean) {
                String errCode = qrCodeBean.getErrCode();
                if ("0x00000000".equals(errCode)) {
                    // The QR text is parsed as JSON to get a sign job id. An empty result means
                    // the code is not in the expected form.
                    String signJobId = JsonUtil.parseJson(qrCodeBean.getQrCode());
                    if (TextUtils.isEmpty(signJobId)) {
                        DialogUtil.showLongToast(context, "无法识别此二维码格式");
                    } else {
                        // msspId, pin and serviceInfo are read from the fields at scan time, not
                        // from when the event arrived.
                        challengeSignAndSendQrScanEvent(msspId, authorizerId, signJobId, pin, serviceInfo, qrType, source);
                    }
                } else if ("0x11000001".equals(errCode)) {
                } else {
                    DialogUtil.showTipsDialog(context, qrCodeBean.getErrMsg());
                }
            }
        });
    }

    private void challengeSignAndSendQrScanEvent(String msspId, String authorizerId, String signJobId, String pin, HashMap serviceInfoMap, String qrType, String source) {
        // Checks the PIN through SignetCossApi instead of CossApi, then reports the authorised
        // sign job as type 10002. On failure a toast is shown and no event is sent.
        String appId = (String) serviceInfoMap.get("serviceId");
        String baseUrl = (String) serviceInfoMap.get("baseUrl");
        Activity context = NativeRouter.getContext();
        SignetCossApi.getCossApiInstance(appId, baseUrl).cossSignChallengePinBackPin(context, msspId, pin, new CossSignPinCallBack() {
            @Override
            public void onCossSignPin(CossSignPinResult result) {
                if (result.getErrCode().equalsIgnoreCase("0x00000000")) {
                    Map eventMap = new HashMap();
                    eventMap.put("authorizerId", authorizerId);
                    eventMap.put("signJobId", signJobId);
                    eventMap.put("errCode", result.getErrCode());
                    eventMap.put("errMsg", result.getErrMsg());
                    eventMap.put("qrType", qrType);
                    eventMap.put("source", source);
                    NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeCossScanQRResult, eventMap);
                } else {
                    DialogUtil.showShortToast(context, result.getErrMsg());
                }
            }
        });
    }

    private void qrSign(Map<Object, Object> args, String qrType) {
        // No scanner is opened. Flutter gets qrType and source back at once.
        String source = (String) args.get("source");
        Map eventMap = new HashMap();
        eventMap.put("qrType", qrType);
        eventMap.put("source", source);
        NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeCossScanQRResult, eventMap);
    }

    private void qrDownloadCert(Map<Object, Object> args, String qrType) {
        // Same reply as qrSign; only the qrType value that Flutter passed in differs.
        String source = (String) args.get("source");
        Map eventMap = new HashMap();
        eventMap.put("qrType", qrType);
        eventMap.put("source", source);
        NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeCossScanQRResult, eventMap);
    }

    private void signetQrChannel(Map<Object, Object> args, String qrType) {
        String source = (String) args.get("source");
        Activity context = NativeRouter.getContext();
        Utils.scanQrCode(context, "", new Utils.QRCodeScanResultsListener() {
            @Override
            public void qrCodeListener(QrResultBean qrCodeBean) {
                String errCode = qrCodeBean.getErrCode();
                if ("0x00000000".equals(errCode)) {
                    String qrCode = qrCodeBean.getQrCode();
                    LoggerUtil.LogE("unity", "qrCode--->" + qrCode);
                    if (qrCode.contains("https://") && qrCode.contains("longSignData=")) {
                        String shortCode = qrCode.substring(qrCode.indexOf("longSignData=") + "longSignData=".length());
                        if (shortCode.length() == 32) {
                            Map eventMap = new HashMap();
                            eventMap.put("qrType", qrType);
                            eventMap.put("shortCode", shortCode);
                            eventMap.put("source", source);
                            NativeRouter.sendCommonEventToFlutter(flutterCommonNativeEventTypeCossScanQRResult, eventMap);
                        } else {
                            DialogUtil.showLongToast(context, "无法识别此二维码格式");
                        }
                    } else {
                        DialogUtil.showLongToast(context, "无法识别此二维码格式");
                    }
                } else if ("0x11000001".equals(errCode)) {
                } else {
                    DialogUtil.showTipsDialog(context, qrCodeBean.getErrMsg());
                }
            }
        });
    }


    //监听返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the root page, two presses within 2000 ms exit. The result and management pages
        // listed below swallow the key, and other pages get the container's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (NativeRouter.ROOT_PAGE.equals(NativeRouter.currentPage)) {///根页面两次返回退出程序
                // Example: a first press at 10000 ms is compared with 0, so it shows the toast and
                // records 10000. A press at 11500 is 1500 ms later and exits, while one at 12500
                // would show the toast again.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    // The plugin is told this container is gone and the page is closed before the
                    // activity finishes.
                    FlutterBoost.instance().getPlugin().onContainerDestroyed(this);
                    FlutterBoost.instance().close(NativeRouter.currentPage);
                    this.finish();
                }
                return true;
            } else if (NativeRouter.CERT_RESULT_PAGE.equals(NativeRouter.currentPage) || NativeRouter.CERT_MANAGE_PAGE.equals(NativeRouter.currentPage) ||
                    NativeRouter.APPLY_CERT_PAGE.equals(NativeRouter.currentPage) || NativeRouter.AUTH_MANAGE_PAGE.equals(NativeRouter.currentPage)) {
                ///这些页面拦截返回键
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            boolean isResult = true;
            // Only the first grant result counts. An empty array, which Android delivers when the
            // request is interrupted, is treated as a denial.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                isResult = false;
            }

            // Without a stored callback, the result is dropped.
            if (cameraPermissionCallBack != null) {
                cameraPermissionCallBack.onPermissionResult(isResult);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results for request code 100 are handled, and data must then be non-null.
        if (requestCode == REQ_CERT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String errCode = data.getStringExtra("errCode");
                String errMsg = data.getStringExtra("errMsg");
                // On success, msspId, name and mobile go to CertResultPage with true as the first
                // argument.
                if ("0x00000000".equals(errCode)) {
                    Map map = new HashMap();
                    map.put("msspId", data.getStringExtra("msspId"));
                    map.put("name", data.getStringExtra("name"));
                    map.put("mobile", data.getStringExtra("mobile"));
                    CertResultPage.getInstance().initCertResultSuccess(true, errCode, errMsg, map);
                } else {
                    // 82000201 finishes this container instead of showing the failure page.
                    if ("82000201".equals(errCode)) {
                        finish();
                    } else {
                        CertResultPage.getInstance().initCertResultFail(true, errCode, errMsg);
                    }


                }
            }
        }
    }

    /**
     * 从assets目录里面读取配置文件
     *
     * @return signet_config.json 的数据
     */
    private CoreApiConfigBean getSignetConfig() {
        // Joins the asset's lines without separators, which JSON parsing tolerates. On IOException
        // the stack trace is printed and whatever was read so far is parsed.
        BufferedReader reader = null;
        StringBuilder configJson = new StringBuilder();
        try {
            AssetManager assets = getAssets();
            reader = new BufferedReader(new InputStreamReader(assets.open("signet_config.json")));
            String line;
            while ((line = reader.readLine()) != null) {
                configJson.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return JsonUtil.json2Object(configJson.toString(), CoreApiConfigBean.class);
    }


    /**
     * Removes the listener but leaves remover non-null, so a later initCommonEvent does not
     * register again until the container that registered it is destroyed.
     */
    public static void close() {
        if (remover != null) {
            remover.remove();
        }
    }

    public void requestCameraPermission(CameraPermissionCallBack cameraPermissionCallBack) {
        // Requests the camera permission with code 110, and onRequestPermissionsResult passes true
        // or false to the stored callback. A later call replaces the earlier callback.
        this.cameraPermissionCallBack = cameraPermissionCallBack;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);

    }
}
