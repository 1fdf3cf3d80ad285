/*
 * Native handler for the signature detail page: a lazily created singleton that registers a
 * listener on kFlutterSignatureDetailPageEvent when it is constructed. Event type 101 signs a job
 * through CossApi, 102 signs through SignetApi, and 103 launches WebViewPDFActivity with the job's
 * details. Signatures go back on kNativeSignatureDetailPageEvent through signSuccess, as type 201
 * for CossApi and 202 for SignetApi. CossApi failures without a special handler go back as type
 * 207 carrying errCode and errMsg. open routes through NativeRouter's throttled open.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.unify.app.activity.WebViewPDFActivity;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class SignatureDetailsPage {

    private static SignatureDetailsPage instance = null;

    /**
     * Non-null once the listener is registered, which stops a second registration.
     */
    private ListenerRemover detailRemover;

    public static SignatureDetailsPage getInstance() {
        if (instance == null) {
            instance = new SignatureDetailsPage();
        }
        return instance;
    }

    /**
     * Subject to NativeRouter's 1000 ms throttle, and the boolean result is discarded, so a
     * throttled call silently does nothing.
     */
    public void open(Map arguments) {
        NativeRouter.open(NativeRouter.SIGNATURE_DETAIL_PAGE, arguments);
    }

    private SignatureDetailsPage() {
        super();
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        if (detailRemover != null) {
            return;
        }
        // Captured because `this` inside the anonymous EventListener refers to the listener, not
        // to this page.
        final SignatureDetailsPage detailsPage = this;
        detailRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterSignatureDetailPageEvent, new EventListener() {
            @Override
            public void onEvent(String name, Map<Object, Object> arguments) {
                LoggerUtil.LogE("SignatureDetailsPage","Native收到flutter的事件===SignatureDetailsPage==：" + arguments.toString());
                int type = (int) arguments.get("type");
                switch (type) {
                    case 101: {//coss签名
                        detailsPage.cossSign(arguments);
                        break;
                    }
                    case 102: {//signet签名
                        detailsPage.signetSign(arguments);
                        break;
                    }
                    case 103: {//pdf签署
                        // Copies msspId, signJobId and pin into the bundle. jobStatus must be
                        // present: 0 gives isSigned false, and any other value, such as 2, gives
                        // true.
                        Intent intent = new Intent(NativeRouter.getContext(), WebViewPDFActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("msspId", (String) arguments.get("msspId"));
                        bundle.putString("signJobId", (String) arguments.get("signJobId"));
                        bundle.putString("pin", (String) arguments.get("pin"));
                        bundle.putBoolean("isSigned", (int)arguments.get("jobStatus") != 0);
                        intent.putExtras(bundle);
                        NativeRouter.getContext().startActivity(intent);
                        break;
                    }

                }
            }
        });
    }

    /**
     * Expects userInfo.msspID and serviceInfo.serviceId/baseUrl as nested maps, with signJobId and
     * pin at the top level. This layout differs from signetSign, which reads msspId at the top
     * level.
     */
    private void cossSign(Map arguments) {
        Activity activity = NativeRouter.getContext();
        HashMap userInfo = (HashMap) arguments.get("userInfo");
        String msspId = (String) userInfo.get("msspID");
        HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
        String serviceId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        String signJobId = (String) arguments.get("signJobId");
        String pin = (String) arguments.get("pin");
        CossApi cossApi = CossApi.getInstance(activity, serviceId, baseUrl);
        cossApi.signData(activity, msspId, signJobId, pin, true, cossSignDataResult -> {
            String errCode = cossSignDataResult.getErrCode();
            if ("0x00000000".equals(errCode)) {
                // A non-empty cert state stores "0x82400001" under "CERT_STATE"+serviceId+msspId;
                // for example, service "s1" and user "u9" give "CERT_STATEs1u9". Type 201 is then
                // sent only from updateCert's callback, so it waits until onResult runs.
                if (!TextUtils.isEmpty(cossSignDataResult.getCertState())) {
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, "0x82400001");
                    UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, cossSignDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。",
                            new UpdateCertUtils.CertResultCallback() {
                                @Override
                                public void onResult(String result) {
                                    Map<String,Object> map = new HashMap<>();
                                    map.put("signature",cossSignDataResult.getSignature());
                                    signSuccess(map,201);
                                }
                            }, null);
                } else {
                    Map<String,Object> map = new HashMap<>();
                    map.put("signature",cossSignDataResult.getSignature());
                    signSuccess(map,201);
                }
            } else if ("0x11000001".equals(errCode)) {

            } else {
                // Each special code stores errCode under the same CERT_STATE key, and each branch
                // returns before the generic 207 reply. 89004042 starts updateCert without a
                // callback and sends nothing to Flutter. 89004041 closes the detail page by its
                // route name once the callback fires. 89003038 only shows a dialog.
                if (errCode.equals("89004042")) {
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, cossSignDataResult.getPin(), "签名失败，当前证书已过期。",
                            null, null);
                    return;
                }
                if (errCode.equals("89004041")) {
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    UpdateCertUtils.expireCannotUpdateToDownCert(activity, new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String result) {
                            NativeRouter.close(NativeRouter.SIGNATURE_DETAIL_PAGE);
                        }
                    });
                    return;
                }
                if (errCode.equals("89003038")) {
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    DialogUtil.showTipsDialog(activity, "证书尚未生成，请等待证书导入");
                    return;
                }
                // Any other failure code is forwarded to Flutter as type 207 with the SDK's
                // errCode and errMsg.
                Map<Object,Object> data  = new HashMap<>();
                data.put("type",207);
                Map<String,String> resultMap = new HashMap<>();
                resultMap.put("errCode",cossSignDataResult.getErrCode());
                resultMap.put("errMsg",cossSignDataResult.getErrMsg());
                data.put("data",resultMap);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureDetailPageEvent,data);
            }
        });
    }

    /**
     * When the error code matches "0x00000000", it replies with type 202 carrying the signId
     * echoed from the request, the signature from the first entry of getSignDataInfoList and the
     * pin returned by the SDK. Other codes, apart from "0x11000001", show errMsg in a dialog
     * instead of sending an event.
     */
    private void signetSign(Map arguments) {
        String msspId = (String) arguments.get("msspId");
        Activity activity = NativeRouter.getContext();
        String signJobId = (String) arguments.get("signJobId");
        String pin = (String) arguments.get("pin");
        SignetApi.getInstance(activity).signData(activity, msspId, signJobId, pin, true, signetSignDataResult -> {
            if ("0x00000000".equals(signetSignDataResult.getErrCode())) {
                Map map = new HashMap<>();
                map.put("signId",arguments.get("signId"));
                map.put("signature",signetSignDataResult.getSignDataInfoList().get(0).getSignature());
                map.put("pin",signetSignDataResult.getPin());
                signSuccess(map,202);
            } else if ("0x11000001".equals(signetSignDataResult.getErrCode())) {
            } else {
                DialogUtil.showTipsDialog(activity, signetSignDataResult.getErrMsg());
            }
        });
    }

    /**
     * Wraps the result as {"type": type, "data": map} on the native detail channel.
     */
    private void signSuccess(Map map,int type) {
        Map<Object,Object> data  = new HashMap<>();
        data.put("type",type);
        data.put("data",map);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureDetailPageEvent,data);
    }
}
