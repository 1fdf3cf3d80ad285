/*
 * Drives certificate issuance for a service from startReqCert to CossApi.reqCert, reporting the
 * outcome through a LanReqCertCallBack or CertResultPage. When the service reports identityStatus
 * true, the app's certificate chain validates a server certificate and a live check runs. The
 * live-check face data is then enveloped with that certificate and sent for identity matching, and
 * a pass leads to issuance. Failed live checks or identity matches fall back to a mobile check
 * whose replies reach the static handler and, on success, open IdentityVerifyPage. Every step
 * reads static fields written by startReqCert, so it must run first, and a new call replaces the
 * state of an unfinished one.
 */
package cn.org.bjca.signet.unify.app.flutter.lan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import cn.org.bjca.livecheckplugin.LivePluginInstance;
import cn.org.bjca.signet.component.core.activity.SignetToolApi;
import cn.org.bjca.signet.component.core.bean.results.EncryptEnvlopeResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.unify.app.bean.CheckMobileResponse;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.consts.AppConsts;
import cn.org.bjca.signet.unify.app.flutter.CertResultPage;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.CossGetServiceCertRequest;
import cn.org.bjca.signet.unify.app.protocol.CossGetServiceCertResponse;
import cn.org.bjca.signet.unify.app.protocol.IdentifyRequest;
import cn.org.bjca.signet.unify.app.protocol.IdentifyResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DeviceInfoUtils;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.ServiceUtil;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.unifysdk.coss.CossApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CossReqCert {

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class; it
     * receives results from ServiceUtil.checkMobileAndGenSMSCode, each case casts msg.obj to the
     * type it expects, and unlisted what values are ignored.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AppConsts.CHECK_MOBILE_SUCCESS:
                    // 二要素校验通过，进入验证码界面
                    CheckMobileResponse mobileResponse = (CheckMobileResponse) msg.obj;
                    // Passes the stored activeCode along with the mobile number and msspId from
                    // the response, so the verification page can request the certificate later.
                    IdentityVerifyPage.getInstance().open(mobileResponse.getData().getMobile(), activeCode, mobileResponse.getData().getMsspId());
                    break;

                case AppConsts.CHECK_MOBILE_FAILED:
                    CheckMobileResponse failResponse = (CheckMobileResponse) msg.obj;
                    String resultCode;
                    String resultMessage;
                    // A 200 status means the call itself worked and the refusal is in the data;
                    // any other status uses the outer status and message, e.g. status 500 with
                    // message X gives code 500 and message X.
                    if ("200".equals(failResponse.getStatus())) {
                        resultCode = failResponse.getData().getResultCode();
                        resultMessage = failResponse.getData().getResultMessage();
                    } else {
                        resultCode = failResponse.getStatus();
                        resultMessage = failResponse.getMessage();
                    }
                    CertResultPage.getInstance().initCertResultFail(false, resultCode, resultMessage);
                    break;

                case AppConsts.IDENTIFY_NETWORK_FAILED:
                    // Here msg.obj is a plain error string and there is no code, so an empty code
                    // is passed.
                    CertResultPage.getInstance().initCertResultFail(false, "", (String) msg.obj);
                    break;
            }
        }
    };

    //BaseUrl
    private static String url;
    //appId
    private static String appId;
    // 静默信息
    private static String activeCode;
    // 回调
    private static LanReqCertCallBack callBack;
    // coss api
    private static CossApi cossApi;

    /**
     * serviceInfoArg must be a HashMap of strings holding baseUrl, serviceId and identityStatus,
     * and info must carry activeCode; the callback and SDK instance are stored for the
     * asynchronous steps that follow.
     */
    public static void startReqCert(Map<Object, Object> info, Object serviceInfoArg, LanReqCertCallBack reqCertCallBack) {
        HashMap<String, String> serviceInfo = (HashMap<String, String>) serviceInfoArg;
        callBack = reqCertCallBack;
        Activity context = NativeRouter.getContext();
        url = serviceInfo.get("baseUrl");
        appId = serviceInfo.get("serviceId");

        activeCode = (String) info.get("activeCode");
        String certAuthPresence = serviceInfo.get("identityStatus");

        cossApi = CossApi.getInstance(context, appId, url);
        // 不显示隐私提示
        cossApi.setShowPrivacy(context, false);

        // 如果需要先进行服务器验证再请求证书
        if (Boolean.valueOf(certAuthPresence)) {
            // Boolean.valueOf is true only for the text true in any letter case, so a missing or
            // other identityStatus skips straight to issuance.
            getServerCert(context);
        } else {
            reqCert(context);
        }
    }

    /**
     * 进行服务端证书认证
     *
     * @param context
     */
    private static void getServerCert(Activity context) {

        // The bundled chain is needed to validate the server certificate; without it the flow
        // stops with a reinstall prompt and the callback is never called.
        byte[] p7b = Utils.getP7b(context);
        if (p7b == null || p7b.length == 0) {
            DialogUtil.showTipsDialog(context, "未获取到证书链，请重新安装应用");
            return;
        }
        AndroidUtils.showProgressDialog(context);
        CossGetServiceCertRequest getServiceCertRequest = new CossGetServiceCertRequest();
        getServiceCertRequest.setAppId(appId);
        getServiceCertRequest.setAppVersion("cossApp");
        String json = JsonUtil.object2Json(getServiceCertRequest);
        OkHttpUtil.postRequestAsync(context, url + "/mobile/v1/getAppCert", json, CossGetServiceCertResponse.class, new HttpResultCallBack<CossGetServiceCertResponse>() {

            @Override
            public void onSuccess(CossGetServiceCertResponse cossGetServiceCertResponse) {
                // The progress dialog shown before the request is closed first in both outcomes.
                AndroidUtils.closeProgressDialog();
                int status = cossGetServiceCertResponse.getStatus();
                if (200 == status) {
                    String cert = cossGetServiceCertResponse.getData().getCert();
                    // Only a certificate that validates against the app's chain goes on to the
                    // live check; any other result shows the validation error on the fail page.
                    SignetBaseResult res = SignetToolApi.EvpValidateCert(p7b, cert);
                    String errCode = res.getErrCode();
                    if ("0x00000000".equalsIgnoreCase(errCode)) {
                        liveCheck(context, cert);
                    } else {
                        CertResultPage.getInstance().initCertResultFail(false, errCode, res.getErrMsg());
                    }
                } else {
                    // A non-200 status is shown as its number together with the server message.
                    CertResultPage.getInstance().initCertResultFail(false, String.valueOf(status), cossGetServiceCertResponse.getMessage());
                }
            }


            @Override
            public void onFailure(String errMsg) {
                AndroidUtils.closeProgressDialog();
                CertResultPage.getInstance().initCertResultFail(false, "", errMsg);
            }
        });
    }

    /**
     * 活体检测
     *
     * @param context
     * @param cert
     */
    private static void liveCheck(Activity context, String cert) {
        // Three outcomes: 0 continues with the face data, -2 ends quietly, and any other code
        // falls back to the mobile check.
        LivePluginInstance.getInstance().startLiveCheck(context, 1, result -> {
            String errCode = result.optString("errCode");
            String errMsg = result.optString("errMsg");
            String photoInfo = result.optString("hackFaceInfo");
            if ("0".equals(errCode)) {
                userIdentity(context, cert, photoInfo);
            } else if ("-2".equals(errCode)) {
                // 用户取消操作
            } else {
                // 跳转二要素认证
                ServiceUtil.checkMobileAndGenSMSCode(url, appId, activeCode, handler);
            }
        });
    }

    /**
     * 使用证书对Hackface加密，进行用户身份认定
     *
     * @param context
     * @param cert
     * @param hackFaceInfo
     */
    private static void userIdentity(Activity context, String cert, String hackFaceInfo) {
        AndroidUtils.showProgressDialog(context);
        EncryptEnvlopeResult result = null;
        try {
            // The face data is UTF-8 encoded and wrapped in a PKCS#7 envelope encrypted to the
            // server certificate.
            result = SignetToolApi.Pkcs7EncryptEnvlope(cert, hackFaceInfo.getBytes("UTF-8"));
            // An envelope failure does not end the flow: the dialog closes and the mobile check
            // takes over.
            if (!"0x00000000".equals(result.getErrCode())) {
                AndroidUtils.closeProgressDialog();
                ServiceUtil.checkMobileAndGenSMSCode(url, appId, activeCode, handler);
                return;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        IdentifyRequest identifyRequest = new IdentifyRequest();
        identifyRequest.setAuthCode(activeCode);
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON field.
        identifyRequest.setUserPhoto(Base64.encodeToString(result.getEnvlope(), Base64.NO_WRAP));
        identifyRequest.setAppId(appId);
        identifyRequest.setAppVersion("cossApp");
        String json = JsonUtil.object2Json(identifyRequest);
        OkHttpUtil.postRequestAsync(context, url + "/mobile/v1/userIdentity", json, IdentifyResponse.class, new HttpResultCallBack<IdentifyResponse>() {
            @Override
            public void onSuccess(IdentifyResponse identifyResponse) {
                AndroidUtils.closeProgressDialog();
                // Both the response status and the inner result code must be the string 200 to
                // proceed; status is compared as text here, unlike the integer status from
                // getAppCert.
                if ("200".equals(identifyResponse.getStatus())) {
                    if ("200".equals(identifyResponse.getData().getResultCode())) {
                        // 调用证书申请
                        reqCert(context);
                    } else {
                        // 用户身份认定失败，进行二要素验证
                        ServiceUtil.checkMobileAndGenSMSCode(url, appId, activeCode, handler);
                    }
                } else {
                    // 用户身份认定失败，进行二要素验证
                    ServiceUtil.checkMobileAndGenSMSCode(url, appId, activeCode, handler);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                // A network failure ends on the fail page with no fallback to the mobile check.
                AndroidUtils.closeProgressDialog();
                CertResultPage.getInstance().initCertResultFail(false, "", errMsg);
            }
        });
    }

    /**
     * 申请证书
     *
     * @param context
     */
    private static void reqCert(Activity context) {
        // Uses the cossApi and activeCode stored by startReqCert, so it works only after that
        // call.
        cossApi.reqCert(context, activeCode, null, (cossReqCertResult) -> {
            String errCode = cossReqCertResult.getErrCode();
            // 89003038 is accepted alongside success, so the user list and callback still run; the
            // code is also passed to onSuccess so the receiver can tell the two apart.
            if ("0x00000000".equals(errCode) || "89003038".equals(errCode)) {

                String msspID = cossReqCertResult.getMsspID();

                // 初始化用户列表
                LanLoginFlutterPage.getUserListToFlutter(appId, url, msspID);

                // 获取密钥ID
                String keyId = CoreDataBaseDao.getDaoInstance(context).getInfo(msspID, appId, "_KEY_ID");

                // Marks the certificate state under the same CERT_STATE key layout AuthSendPage
                // uses, storing 89003038 or clearing it on plain success.
                if ("89003038".equals(errCode))
                    AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, errCode);
                else
                    AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspID, "");

                // Device and key details handed to the callback; appVersion is a fixed string.
                HashMap info = new HashMap<>();
                info.put("msspId", msspID);
                info.put("keyId", keyId);
                info.put("appId", appId);
                info.put("imei", DeviceInfoUtil.getDeviceId(context));
                info.put("osVersion", DeviceInfoUtils.getOSVersion());
                info.put("appVersion", "1.1.0");//格式为x.y.z
                info.put("deviceName", DeviceInfoUtils.getName());
                callBack.onSuccess(errCode, cossReqCertResult.getErrMsg(), info);

            } else if ("0x11000001".equals(errCode)) {
                // 用户取消操作
                callBack.onCancel();
            } else {
                // Any other code, including a null one, goes to onFail with the SDK message.
                callBack.onFail(errCode, cossReqCertResult.getErrMsg());
            }
        });
    }
}
