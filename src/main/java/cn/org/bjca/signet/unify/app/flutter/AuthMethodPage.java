/*
 * Native side of the authentication-method Flutter page. It is a lazily created singleton that
 * subscribes once to the page's Flutter event channel and acts on the integer "type" argument.
 * Types 0 and 1 launch the self-register or find-back activity for result, passing the event's
 * access token and mobile number. Type 2 scans a certificate-request code and posts the resulting
 * map back as native type 0. Type 3 downloads a certificate through CossReqCert; success and
 * failure are shown on CertResultPage, while a cancel is posted back to Flutter as native type 1.
 */
package cn.org.bjca.signet.unify.app.flutter;

import static cn.org.bjca.signet.unify.app.consts.Consts.UNIFY_SDK_USER_CANCEL;

import android.app.Activity;
import android.content.Intent;

import cn.org.bjca.signet.unify.app.activity.CollectInfoActivity;
import cn.org.bjca.signet.unify.app.activity.FindBackCertActivity;
import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.lan.CossReqCert;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.CossUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * description ：h5-认证方式选择页面
 */
public class AuthMethodPage {
    private static AuthMethodPage instance = null;

    /**
     * The first call builds the instance and so registers the listener; later calls reuse it.
     */
    public static AuthMethodPage getInstance() {
        if (instance == null) {
            instance = new AuthMethodPage();
        }
        return instance;
    }

    public void open() {
        NativeRouter.open(NativeRouter.AUTH_METHOD_PAGE);
    }

    private ListenerRemover AuthMethodPageRemover;

    /**
     * Incoming types 0 to 3; any other value matches no case and is ignored.
     */
    private final int authMethodPageEventTypeWanBySelfRegister = 0;
    private final int authMethodPageEventTypeWanByRetrieve = 1;
    private final int authMethodPageEventTypeLanByAuth = 2;
    private final int authMethodPageEventTypDownloadCertificate = 3;
    /**
     * Outgoing types on the native channel: 0 carries a scan result map and 1 reports a download
     * failure or cancel.
     */
    private final int authMethodPageNativeEventTypeScanQRResult = 0;
    /**
     * Public, unlike the other type constants, so code outside this class can read it.
     */
    public static final int authMethodPageNativeEventTypDownloadCossCertificateFailed = 1;

    private AuthMethodPage() {
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        // The null check keeps repeated calls from stacking listeners on the same event name.
        if (AuthMethodPageRemover == null) {
            AuthMethodPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterAuthMethodPageEvent,
                    (eventName, arguments) -> {
                        LoggerUtil.LogE("AuthMethodPage", "Native收到flutter的事件===AuthMethodPage==：" + arguments.toString());
                        // The unboxing cast throws if the event carries no "type" entry.
                        int Type = (int) arguments.get("type");
                        switch (Type) {
                            case authMethodPageEventTypeWanBySelfRegister: {
                                wanSelfRegister((String) arguments.get("accessToken"), (String) arguments.get("mobile"));
                            }
                            break;
                            case authMethodPageEventTypeWanByRetrieve: {
                                wanFindBackUser((String) arguments.get("accessToken"), (String) arguments.get("mobile"));
                            }
                            break;
                            case authMethodPageEventTypeLanByAuth: {
                                // The scan result arrives asynchronously and is forwarded
                                // unchanged as native type 0.
                                CossUtil.scanParserCossReqCertCode(NativeRouter.getContext(), resultMap -> sendCossReqCertResult(resultMap));
                            }
                            break;
                            case authMethodPageEventTypDownloadCertificate: {
                                // Passes the full argument map and its serviceInfo entry
                                // separately; the callback below decides where the outcome is
                                // shown.
                                CossReqCert.startReqCert(arguments, arguments.get("serviceInfo"), new LanReqCertCallBack() {
                                    @Override
                                    public void onSuccess(String code, String message, Map data) {
                                        // A certificate not yet made (89003038) comes here as a
                                        // success and is also stored under CERT_NOT_IMPORT.
                                        if (code.equals("89003038")) {
                                            AppShareUtil.setInfo(NativeRouter.getContext(), "CERT_NOT_IMPORT", code);
                                        }
                                        // Every success, including 89003038, is shown on
                                        // CertResultPage with the code, message and data as
                                        // received.
                                        CertResultPage.getInstance().initCertResultSuccess(false, code, message, data);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // A cancel reuses the download-failed native type, so
                                        // Flutter tells it apart by errCode, for example {type: 1,
                                        // data: {errCode: "0x11000001"}}.
                                        Map errorMap = new HashMap();
                                        errorMap.put("errCode", UNIFY_SDK_USER_CANCEL);
                                        Map<Object, Object> pageParams = new HashMap<>();
                                        pageParams.put("data", errorMap);
                                        pageParams.put("type", authMethodPageNativeEventTypDownloadCossCertificateFailed);
                                        NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthMethodPageEvent, pageParams);
                                    }

                                    @Override
                                    public void onFail(String errCode, String errMsg) {
                                        // Unlike a cancel, a failure goes to CertResultPage and is
                                        // not posted back to Flutter.
                                        CertResultPage.getInstance().initCertResultFail(false, errCode, errMsg);
                                    }
                                });

                            }
                            break;
                        }

                    });
        }
    }

    /**
     * Wraps the map as {type: 0, data: resultMap} on the native auth-method channel.
     */
    private void sendCossReqCertResult(Map resultMap) {
        Map<Object, Object> pageParams = new HashMap<>();
        pageParams.put("data", resultMap);
        pageParams.put("type", authMethodPageNativeEventTypeScanQRResult);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthMethodPageEvent, pageParams);
    }

    /**
     * 广域网自己注册用户
     */
    private void wanSelfRegister(String accessToken, String mobile) {
        // Launches from whatever activity NativeRouter currently returns, so the activity result
        // comes back to that activity.
        Activity activity = NativeRouter.getContext();
        Intent intent = new Intent(activity, CollectInfoActivity.class);
        // The token and mobile from the Flutter event are forwarded as extras under the same key
        // names.
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("mobile", mobile);
        // Both flows use REQ_CERT_REQUEST_CODE, so the code alone cannot tell their results apart.
        activity.startActivityForResult(intent, MyFlutterBoostActivity.REQ_CERT_REQUEST_CODE);
    }

    /**
     * 广域网网盾用户找回
     */
    private void wanFindBackUser(String accessToken, String mobile) {
        // Uses the same extras and request code as self-register; only the target activity
        // differs.
        Activity activity = NativeRouter.getContext();
        Intent intent = new Intent(activity, FindBackCertActivity.class);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("mobile", mobile);
        activity.startActivityForResult(intent, MyFlutterBoostActivity.REQ_CERT_REQUEST_CODE);
    }
}
