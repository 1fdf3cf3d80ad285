/*
 * Handles the SMS-verification step of certificate issuance. open routes to the Flutter page with
 * the mobile number, active code and msspId that CossReqCert's handler supplies, and the
 * singleton's listener waits for that page to request the certificate. On a type 0 event it calls
 * CossApi.reqCert with the active code and service details from Flutter, then shows success or
 * failure on CertResultPage. A user cancel is sent to Flutter as an auth-method download failure
 * carrying the cancel code instead.
 */
package cn.org.bjca.signet.unify.app.flutter.lan;

import android.content.Context;

import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.unify.app.flutter.AuthMethodPage;
import cn.org.bjca.signet.unify.app.flutter.CertResultPage;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.DeviceInfoUtils;
import cn.org.bjca.unifysdk.coss.CossApi;

import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * 二要素证书申请页面
 */
public class IdentityVerifyPage {
    /**
     * Set once registration is done; guards against a second listener.
     */
    private ListenerRemover identityVerifyPageRemover;

    /**
     * The constructor registers the listener, so the first getInstance call is what enables
     * handling of this page's events.
     */
    private static IdentityVerifyPage instance;

    private final int identityVerifyPageEventTypeDownloadCossCert = 0;

    public static IdentityVerifyPage getInstance() {
        if (instance == null) {
            instance = new IdentityVerifyPage();
        }
        return instance;
    }

    /**
     * The Flutter page receives this value under the key msspId even though the parameter is named
     * mspId.
     */
    public void open(String mobile, String activeCode, String mspId){
        Map info = new HashMap<>();
        info.put("mobile", mobile);
        info.put("activeCode", activeCode);
        info.put("msspId", mspId);
        NativeRouter.open(NativeRouter.IDENTITY_VERIFY_PAGE,info);
    }

    private IdentityVerifyPage() {
        addFlutterEventListener();
    }


    /**
     * 添加flutter事件监听
     */
    private void addFlutterEventListener() {
        if (identityVerifyPageRemover == null) {
            identityVerifyPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterIdentityVerifyPageEvent, new EventListener() {
                @Override
                public void onEvent(String key, Map<Object, Object> arguments) {
                    // type must be an Integer; only 0 is handled and other values are ignored.
                    int eventType = (int) arguments.get("type");
                    switch (eventType) {
                        case identityVerifyPageEventTypeDownloadCossCert:
                            String activeCode = (String) arguments.get("activeCode");
                            // serviceInfo must arrive as a HashMap holding serviceId and baseUrl,
                            // or the cast fails.
                            HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
                            reqCert(activeCode, serviceInfo);
                            break;
                    }
                }
            });
        }
    }

    /**
     * 申请证书
     */
    private void reqCert(String activeCode, Map serviceInfoMap) {
        Context context = NativeRouter.getContext();

        // 二要素申请证书
        String serviceId = (String) serviceInfoMap.get("serviceId");
        String baseUrl = (String) serviceInfoMap.get("baseUrl");
        // coss api
        CossApi cossApi = CossApi.getInstance(context, serviceId, baseUrl);

        cossApi.reqCert(context, activeCode, null, (cossReqCertResult) -> {
            String errCode = cossReqCertResult.getErrCode();
            // Only plain success counts here; unlike CossReqCert.reqCert, 89003038 goes to the
            // fail page and no CERT_STATE is written.
            if ("0x00000000".equals(errCode)) {

                String msspID = cossReqCertResult.getMsspID();
                // 获取密钥ID
                String keyId = CoreDataBaseDao.getDaoInstance(context).getInfo(msspID, serviceId, "_KEY_ID");

                // 初始化用户列表
                LanLoginFlutterPage.getUserListToFlutter(serviceId, baseUrl, msspID);

                HashMap info = new HashMap<>();
                info.put("msspId", msspID);
                info.put("keyId", keyId);
                info.put("appId", serviceId);
                info.put("imei", DeviceInfoUtil.getDeviceId(context));
                info.put("osVersion", DeviceInfoUtils.getOSVersion());
                info.put("appVersion", "1.1.0");//格式为x.y.z
                info.put("deviceName", DeviceInfoUtils.getName());

                // The result goes straight to CertResultPage with the same device and key details
                // that CossReqCert passes to its callback.
                CertResultPage.getInstance().initCertResultSuccess(false, errCode, cossReqCertResult.getErrMsg(), info);

            } else if ("0x11000001".equals(errCode)) {
                // 用户取消操作
                Map<String, String> reqInfo = new HashMap<>();
                reqInfo.put("errCode", "0x11000001");
                Map<Object, Object> reqDatas = new HashMap<>();
                reqDatas.put("data", reqInfo);
                // The cancel is sent as the auth-method page's download failure, on that page's
                // channel, not on this page's own event channel.
                reqDatas.put("type", AuthMethodPage.authMethodPageNativeEventTypDownloadCossCertificateFailed);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthMethodPageEvent, reqDatas);
            } else {
                // Any other code, including a null one, shows the SDK error on the fail page.
                CertResultPage.getInstance().initCertResultFail(false, errCode, cossReqCertResult.getErrMsg());
            }
        });
    }
}
