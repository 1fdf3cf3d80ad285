/*
 * Native side of the Flutter main tab bar. One listener on kFlutterMainTabBarPageEvent dispatches
 * by type to COSS QR parsing, signet QR scanning, COSS certificate download, COSS QR signing and
 * signet signing. Each asynchronous result goes back on kNativeMainTabBarPageEvent, tagged with a
 * value from the second set of constants. The private constructor also creates the HomePage and
 * MinePage singletons, so the first getInstance call here registers all three page listeners.
 * close removes only this class's listener and clears its handle.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.unify.app.bean.SignetSignQrCodeBean;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.lan.CossReqCert;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.CossUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter=扫一扫=  Native
 */
public class MainTabbarPage {

    /**
     * Created lazily by getInstance; construction registers the listener and pulls in the other
     * two pages.
     */
    private static MainTabbarPage instance = null;

    /**
     * Handle for this page's FlutterBoost listener; close removes the listener through it and then
     * nulls it.
     */
    private ListenerRemover mainTabBarRemover;

    /**
     * Incoming type values from Flutter, usable as switch labels because they are constant
     * variables.
     */
    private final int mainTabBarPageEventTypeCossQRCode = 0;
    private final int mainTabBarPageEventTypeSignetQRCode = 1;
    private final int mainTabBarPageEventTypeDownloadCossCert = 2;
    private final int mainTabBarPageEventTypeCossQRToSign = 3;
    private final int mainTabBarPageEventTypeSignetToSign = 4;
    private final int mainTabBarPageEventTypeApplyCloudCert = 5;


    /**
     * Outgoing type values for replies; they reuse the numbers of the incoming set, which works
     * because replies travel under a different event name.
     */
    private final int mainTabBarPageNativeEventTypeCossScanQRResult = 0;
    private final int mainTabBarPageNativeEventTypeSignetScanQRResult = 1;
    private final int mainTabBarPageNativeEventTypeCossQRToSignSuc = 2;
    private final int mainTabBarPageNativeEventTypeSignetToSignSuc = 3;
    private final int mainTabBarPageNativeEventTypeDownloadCossCertificateFailed = 4;

    public static MainTabbarPage getInstance() {
        if (instance == null) {
            instance = new MainTabbarPage();
        }
        return instance;
    }

    // 监听Flutter事件消息
    private MainTabbarPage() {
        addFlutterEventListener();

        // Called only for the side effect of their constructors registering listeners; the
        // returned instances are not kept.
        HomePage.getInstance();
        MinePage.getInstance();
    }

    /******************/
    // flutter->native 事件
    /******************/

    /**
     * 原生监听Flutter事件
     */
    private void addFlutterEventListener() {
        if (mainTabBarRemover == null) {
            // Reads type by unboxing, so each event must carry an Integer under type.
            mainTabBarRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterMainTabBarPageEvent, (kFlutterMainTabBarPageEvent, arguments) -> {
                // 处理Flutter事件
                LoggerUtil.LogE("MainTabbarPage", "Native收到flutter的事件===MainTabbarPage==：" + arguments.toString());
                int type = (int) arguments.get("type");
                switch (type) {
                    case mainTabBarPageEventTypeCossQRCode: {
                        // 0：扫描并解析coss申请证书二维码
                        CossUtil.scanParserCossReqCertCode(NativeRouter.getContext(), content -> {
                            Map<Object, Object> arg = new HashMap<>();
                            arg.put("data", content);
                            arg.put("type", mainTabBarPageNativeEventTypeCossScanQRResult);
                            NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);
                        });
                        break;
                    }
                    case mainTabBarPageEventTypeSignetQRCode: {
                        // 1：扫描签章宝的签名二维码
                        sigentQrScan();
                        break;
                    }
                    case mainTabBarPageEventTypeDownloadCossCert: {
                        // 2：下载coss证书
                        CossReqCert.startReqCert(arguments, arguments.get("serviceInfo"), new LanReqCertCallBack() {
                            @Override
                            public void onSuccess(String errorCode, String errorMsg, Map data) {
                                CertResultPage.getInstance().initCertResultSuccess(false, errorCode, errorMsg, data);
                            }

                            @Override
                            public void onCancel() {
                                // Only errCode is filled; no message is included in the cancel
                                // reply.
                                Map<String, Object> errInfo = new HashMap<>();
                                errInfo.put("errCode", "0x11000001");
                                Map<Object, Object> arg = new HashMap<>();
                                arg.put("data", errInfo);
                                arg.put("type", mainTabBarPageNativeEventTypeDownloadCossCertificateFailed);
                                NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);
                            }

                            @Override
                            public void onFail(String errorCode, String msg) {
                                CertResultPage.getInstance().initCertResultFail(false, errorCode, msg);
                            }
                        });
                        break;
                    }
                    // With no default branch, any type not listed here is ignored.
                    case mainTabBarPageEventTypeCossQRToSign: {
                        // 3：Coss使用签名二维码签名
                        qrCossSign(arguments);
                        break;
                    }
                    case mainTabBarPageEventTypeSignetToSign: {
                        // 4：使用签章宝进行单点签名
                        signetSign(arguments);
                        break;
                    }
                }
            });
        }
    }

    /**
     * Coss扫码签名
     *
     * @param arguments
     */
    private void qrCossSign(Map<Object, Object> arguments) {
        Activity aty = NativeRouter.getContext();
        HashMap<String, Object> userInfo = (HashMap<String, Object>) arguments.get("userInfo");
        String msspID = (String) userInfo.get("msspID");
        HashMap<String, Object> serviceInfo = (HashMap<String, Object>) arguments.get("serviceInfo");
        String serviceId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        String pin = (String) arguments.get("pin");

        CossApi cossApi = CossApi.getInstance(aty, serviceId, baseUrl);
        cossApi.qrSignData(aty, msspID, pin, true, signDataResult -> {
            // This check runs before the error code is looked at: a message containing either
            // parameter-error phrase is reported as an unrecognised QR format and stops all
            // further handling, whatever the code is.
            if (signDataResult.getErrMsg() != null && (signDataResult.getErrMsg().contains("参数错误") || signDataResult.getErrMsg().contains("参数异常"))) {
                DialogUtil.showTipsDialog(aty, "无法识别此二维码格式");
                return;
            }
            String code = signDataResult.getErrCode();
            // Certificate handling matches HomePage.cossSign, but success replies use type 2 on
            // the tab bar event, and unmatched error codes show a native dialog rather than going
            // to Flutter.
            if ("0x00000000".equals(code)) {
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    AppShareUtil.setInfo(aty, "CERT_STATE" + serviceId + msspID, "0x82400001");
                    UpdateCertUtils.updateCert(aty, cossApi, serviceId, msspID, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String result) {
                            Map<Object, Object> arg = new HashMap<>();
                            arg.put("type", mainTabBarPageNativeEventTypeCossQRToSignSuc);
                            NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);
                        }
                    }, null);
                } else {
                    Map<Object, Object> arg = new HashMap<>();
                    arg.put("type", mainTabBarPageNativeEventTypeCossQRToSignSuc);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);
                }

            } else if (!"0x11000001".equals(code)) {
                // Codes 89004042, 89004041 and 89003038 each record themselves under CERT_STATE
                // plus serviceId plus msspID before their own action.
                if (code.equals("89004042")) {
                    AppShareUtil.setInfo(aty, "CERT_STATE" + serviceId + msspID, code);
                    UpdateCertUtils.updateCert(aty, cossApi, serviceId, msspID, signDataResult.getPin(), "签名失败，当前证书已过期。", null, null);
                } else if (code.equals("89004041")) {
                    AppShareUtil.setInfo(aty, "CERT_STATE" + serviceId + msspID, code);
                    UpdateCertUtils.expireCannotUpdateToDownCert(aty, null);
                } else if (code.equals("89003038")) {
                    AppShareUtil.setInfo(aty, "CERT_STATE" + serviceId + msspID, code);
                    DialogUtil.showTipsDialog(aty, "证书尚未生成，请等待证书导入");
                } else {
                    DialogUtil.showTipsDialog(aty, signDataResult.getErrMsg());
                }
            }
        });
    }

    /**
     * 签章宝扫描签名二维码
     */
    private void sigentQrScan() {
        Activity aty = NativeRouter.getContext();
        Utils.scanQrCode(aty, qrResult -> {
            String code = qrResult.getErrCode();
            if ("0x00000000".equals(code)) {
                String qrData = qrResult.getQrCode(); // 扫描二维码解析后的字符串
                boolean isAuthQrCode = qrData.contains("https://") && qrData.contains("longSignData=");
                if (isAuthQrCode) {
                    int msgPosition = qrData.indexOf("longSignData=");
                    // 13 is the length of longSignData=, so the substring starts right after the
                    // equals sign and runs to the end of the text. For ...?longSignData= followed
                    // by 32 characters, the code is those 32 characters; any other length,
                    // including trailing parameters, is rejected.
                    String authQrCode = qrData.substring(msgPosition + 13);
                    if (authQrCode.length() == 32) {
                        sendSignetQrCodeEvent(authQrCode, null, null);
                    } else {
                        DialogUtil.showLongToast(aty, "无法识别此二维码格式");
                    }
                } else {
                    decryptSignQrCode(aty, qrData);
                }

            } else if (!"0x11000001".equals(code)) {
                DialogUtil.showTipsDialog(aty, qrResult.getErrMsg());
            }
        });
    }

    private void decryptSignQrCode(Context context, String qrContent) {
        // The decrypted text is parsed as JSON; a null bean is the only failure checked and shows
        // a toast, otherwise signId and signJobId go to Flutter with shortCode null.
        String content = AndroidUtils.qrContentDecrypt(qrContent);
        SignetSignQrCodeBean bean = JsonUtil.json2Object(content, SignetSignQrCodeBean.class);
        if (bean == null) {
            DialogUtil.showLongToast(context, "无法识别此二维码格式");
            return;
        }
        sendSignetQrCodeEvent(null, bean.getSignId(), bean.getSignJobId());
    }

    /**
     * Builds the type 1 reply for both scan modes. The short code or the signId and signJobId pair
     * is set, and the other keys are still present with null values, since HashMap accepts nulls.
     */
    private void sendSignetQrCodeEvent(String authCode, String signId, String signJobId) {
        Map<String, String> map = new HashMap<>();
        map.put("shortCode", authCode);
        map.put("signId", signId);
        map.put("signJobId", signJobId);

        Map<Object, Object> arg = new HashMap<>();
        arg.put("type", mainTabBarPageNativeEventTypeSignetScanQRResult);
        arg.put("data", map);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);
    }

    /**
     * 签章宝单点签名
     *
     * @param arguments
     */
    private void signetSign(Map<Object, Object> arguments) {
        Activity aty = NativeRouter.getContext();
        String msspID = (String) arguments.get("msspId");
        String signId = (String) arguments.get("signId");
        String signJobId = (String) arguments.get("signJobId");
        String pin = (String) arguments.get("pin");

        // Unlike HomePage.signetSign, signId is taken from the request before the call, and the
        // reply carries no signJobId or eventType. Success sends type 3 with the first signature
        // and the pin returned by the SDK.
        SignetApi.getInstance(aty).signData(aty, msspID, signJobId, pin, true, signDataResult -> {
            String code = signDataResult.getErrCode();
            if ("0x00000000".equals(code)) {
                Map<Object, Object> data = new HashMap<>();
                data.put("signId", signId);
                data.put("signature", signDataResult.getSignDataInfoList().get(0).getSignature());
                data.put("pin", signDataResult.getPin());

                Map<Object, Object> arg = new HashMap<>();
                arg.put("type", mainTabBarPageNativeEventTypeSignetToSignSuc);
                arg.put("data", data);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeMainTabBarPageEvent, arg);

            } else if (!"0x11000001".equals(code)) {
                DialogUtil.showTipsDialog(aty, signDataResult.getErrMsg());
            }
        });
    }

    /**
     * Removes the tab bar listener once and clears the handle; the HomePage and MinePage listeners
     * stay registered.
     */
    public void close() {
        if (mainTabBarRemover != null) {
            mainTabBarRemover.remove();
            mainTabBarRemover = null;
        }
    }
}
