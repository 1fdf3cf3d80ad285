/*
 * Bridges the Flutter home page to native code. A single listener on kFlutterHomePageEvent reads
 * an integer type from each event. Depending on the type, it either opens a native page or starts
 * a signing call with the signet SDK (type 102) or the COSS SDK (type 101). Signing is
 * asynchronous, and its callback replies to Flutter on kNativeHomePageEvent, records a certificate
 * state, or shows a dialog. The listener is registered only in the private constructor, so
 * home-page events are handled only after getInstance has been called, which MainTabbarPage's
 * constructor does.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.text.TextUtils;

import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter=首页相关=  Native
 */
public class HomePage {
    /**
     * Created lazily by getInstance; constructing it is what registers the Flutter listener.
     */
    private static HomePage instance = null;

    /**
     * Handle returned by FlutterBoost for the home-page listener; addFlutterEventListener
     * registers only while this is null, so it never adds a second listener.
     */
    private ListenerRemover homePageRemover;

    /**
     * Values of the type field sent by Flutter; as final fields with literal initialisers they are
     * constant variables, which lets them serve as switch case labels. Types 100 to 102 are
     * matched with literals instead.
     */
    private final int homePageEventTypeCertificateManagement = 0;
    private final int homePageEventTypeSignatureList = 1;
    private final int homePageEventTypeAuthorizeManagement = 2;
    private final int homePageEventTypeHandleMore = 3;
    private final int homePageEventTypeToAuth = 7;

    public static HomePage getInstance() {
        if (instance == null) {
            instance = new HomePage();
        }
        return instance;
    }

    // 监听Flutter事件消息
    private HomePage() {
        addFlutterEventListener();
    }

    /******************/
    // flutter->native 事件
    /******************/

    /**
     * 原生监听Flutter事件
     */
    private void addFlutterEventListener() {
        if (homePageRemover == null) {
            homePageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterHomePageEvent, (kFlutterHomePageEvent, arguments) -> {
                // 处理Flutter事件
                LoggerUtil.LogE("HomePage", "Native收到flutter的事件===HomePage==：" + arguments.toString());
                // The cast unboxes an Integer, so an event with no type entry throws
                // NullPointerException and a non-Integer value throws ClassCastException; unknown
                // values reach default and are ignored.
                int type = (int) arguments.get("type");
                switch (type) {
                    // The certificate page receives the whole event map, as the signature details
                    // page does for type 100.
                    case homePageEventTypeCertificateManagement: {
                        // 0：跳转证书管理页面
                        CertManagePage.getInstance().open(arguments);
                        break;
                    }
                    case homePageEventTypeSignatureList: {
                        // 1：跳转签名记录页面
                        SignatureListPage.getInstance().open();
                        break;
                    }
                    case homePageEventTypeAuthorizeManagement: {
                        // 2：跳转授权管理页面
                        AuthManagePage.getInstance().open();
                        break;
                    }
                    // Type 3 opens the same signature list page as type 1.
                    case homePageEventTypeHandleMore: {
                        // 3：处理更多
                        SignatureListPage.getInstance().open();
                        break;
                    }
                    case homePageEventTypeToAuth: {
                        // 7：跳转授权方式页面
                        AuthMethodPage.getInstance().open();
                        break;
                    }
                    case 100: {
                        // 100：跳转-我的签名-详情
                        SignatureDetailsPage.getInstance().open(arguments);
                        break;
                    }
                    case 101: {
                        // 101：我的签名，处理待签名-COSS
                        cossSign(arguments);
                        break;
                    }
                    case 102: {
                        // 102：我的签名，处理待签名-签章宝
                        signetSign(arguments);
                        break;
                    }
                    default:
                        break;
                }
            });
        }
    }

    /**
     * 签章宝单点签名
     *
     * @param arguments
     */
    private void signetSign(Map<Object, Object> arguments) {
        // The signet path reads msspId with a lower-case d straight from the event, whereas the
        // COSS path reads msspID from a nested userInfo map.
        String msspID = (String) arguments.get("msspId");
        String signJobId = (String) arguments.get("signJobId");
        String pin = (String) arguments.get("pin");

        Activity aty = NativeRouter.getContext();
        // Signing completes in the callback; the request's signId and eventType, together with
        // signJobId, are echoed back so Flutter can match the type 202 reply to the job it asked
        // for.
        SignetApi.getInstance(aty).signData(aty, msspID, signJobId, pin, true, signDataResult -> {
            String code = signDataResult.getErrCode();
            if ("0x00000000".equals(code)) {
                Map<Object, Object> data = new HashMap<>();
                data.put("signId", arguments.get("signId"));
                // Only index 0 is read, so a successful result must carry at least one signature
                // entry.
                data.put("signature", signDataResult.getSignDataInfoList().get(0).getSignature());
                data.put("pin", signDataResult.getPin());
                data.put("signJobId", signJobId);
                data.put("eventType", arguments.get("eventType"));

                Map<Object, Object> arg = new HashMap<>();
                arg.put("type", 202);
                arg.put("data", data);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeHomePageEvent, arg);

            } else if (!"0x11000001".equals(code)) {
                DialogUtil.showTipsDialog(aty, signDataResult.getErrMsg());
            }
        });
    }

    /**
     * Coss单点签名
     *
     * @param arguments
     */
    private void cossSign(Map<Object, Object> arguments) {
        Activity aty = NativeRouter.getContext();
        // userInfo and serviceInfo must be present in the event as HashMap instances, or the
        // following get calls fail; serviceId and baseUrl pick the CossApi instance used below.
        HashMap<String, Object> userInfo = (HashMap<String, Object>) arguments.get("userInfo");
        String msspID = (String) userInfo.get("msspID");
        HashMap<String, Object> serviceInfo = (HashMap<String, Object>) arguments.get("serviceInfo");
        String serviceId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        String signJobId = (String) arguments.get("signJobId");
        String pin = (String) arguments.get("pin");

        CossApi cossApi = CossApi.getInstance(aty, serviceId, baseUrl);
        cossApi.signData(aty, msspID, signJobId, pin, true, signDataResult -> {
            String code = signDataResult.getErrCode();
            if ("0x00000000".equals(code)) {
                // A non-empty cert state on a successful signature starts a certificate update,
                // and the type 201 reply is sent only after the update flow calls onResult;
                // without a cert state the reply is sent at once.
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    // The key concatenates its parts, so serviceId s1 and msspID m1 give
                    // CERT_STATEs1m1; the other branches below write their error code under this
                    // same key.
                    AppShareUtil.setInfo(aty, "CERT_STATE" + serviceId + msspID, "0x82400001");
                    UpdateCertUtils.updateCert(aty, cossApi, serviceId, msspID, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String result) {
                            Map<Object, Object> arg = new HashMap<>();
                            arg.put("type", 201);
                            NativeRouter.sendEventToFlutter(NativeRouter.kNativeHomePageEvent, arg);
                        }
                    }, null);
                } else {
                    Map<Object, Object> arg = new HashMap<>();
                    arg.put("type", 201);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeHomePageEvent, arg);
                }

            } else if (!"0x11000001".equals(code)) {
                // Three codes are stored under the CERT_STATE key before handling: 89004042 starts
                // an update, 89004041 goes to expireCannotUpdateToDownCert, and 89003038 shows a
                // waiting dialog.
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
                    // 发送事件到Flutter
                    Map<Object, Object> arg = new HashMap<>();
                    arg.put("type", 207);
                    Map<Object, Object> data = new HashMap<>();
                    data.put("errCode", code);
                    data.put("errMsg", signDataResult.getErrMsg());
                    arg.put("data", data);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeHomePageEvent, arg);
                }
            }
        });
    }
}
