/*
 * Connects the Flutter signature search page to native code the same way the list page does: one
 * lazily created instance registers a FlutterBoost listener on kFlutterSignatureSearchPageEvent
 * and dispatches on the event's integer "type". Type 100 opens the details page, 101 runs COSS
 * signing and 102 runs Signet signing; there are no cases for opening other pages. open passes the
 * three filter values to the search route. Signing results and COSS errors go back on
 * kNativeSignatureSearchPageEvent, so replies reach the search page and not the list page.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.text.TextUtils;

import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.coss.SignDataCallback;
import cn.org.bjca.unifysdk.coss.bean.SignDataResult;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * 签署管理-搜索页面管理类
 */
public class SignatureSearchPage {

    private static SignatureSearchPage instance;

    /**
     * Set when the listener is added; the null check prevents a second registration.
     */
    private ListenerRemover remover;

    private SignatureSearchPage() {
        addFlutterEventListener();
    }

    /**
     * SignatureListPage calls this before open, so the listener is registered before the search
     * page can send any event.
     */
    public static SignatureSearchPage getInstance() {
        if (instance == null) {
            instance = new SignatureSearchPage();
        }
        return instance;
    }

    /**
     * 打开签署管理页面-搜索页面
     */
    public void open(int statusType, String signJobStatus, String signDataType) {
        // These keys become the parameters of the Flutter search route; statusType is boxed to an
        // Integer.
        HashMap<String, Object> parameter = new HashMap<>();
        parameter.put("statusType", statusType);
        parameter.put("signJobStatus", signJobStatus);
        parameter.put("signDataType", signDataType);
        NativeRouter.open(NativeRouter.SIGN_SEARCH_PAGE, parameter);
    }

    /**
     * 注册Flutter发送过来的消息
     */
    private void addFlutterEventListener() {
        if (remover == null) {
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterSignatureSearchPageEvent, (key, args) -> {
                LoggerUtil.LogE("SignatureSearchPage", "Native收到flutter的事件===SignatureSearchPage==：" + args.toString());

                // "type" must be a present Integer, or the cast or unboxing throws; unmatched
                // values are ignored.
                int type = (int) args.get("type");
                switch (type) {
                    case 100: {
                        SignatureDetailsPage.getInstance().open(args);
                    }
                    break;

                    case 101://coss签名事件
                    {
                        cossSign(args);
                    }
                    break;
                    case 102://signet签名事件
                    {
                        signetSign(args);
                    }
                    break;
                }
            });
        }
    }

    /**
     * Uses the same argument layout as the list page's COSS signing: nested "serviceInfo" and
     * "userInfo" maps, with the user key spelled "msspID".
     */
    private void cossSign(Map<Object, Object> args) {
        Activity activity = NativeRouter.getContext();
        HashMap serviceInfo = (HashMap) args.get("serviceInfo");
        String serviceId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        HashMap userInfo = (HashMap) args.get("userInfo");
        String msspId = (String) userInfo.get("msspID");
        String signJobId = (String) args.get("signJobId");
        String pin = (String) args.get("pin");
        CossApi cossApi = CossApi.getInstance(activity, serviceId, baseUrl);
        cossApi.signData(activity, msspId, signJobId, pin, true, new SignDataCallback() {
            @Override
            public void signResult(SignDataResult result) {
                String errCode = result.getErrCode();
                // 0x11000001 is tested last among the named codes, unlike the list page, but all
                // the compared strings differ, so each code still reaches exactly one branch.
                if ("0x00000000".equals(errCode)) {//签名成功
                    if (!TextUtils.isEmpty(result.getCertState())) {
                        // The key has no separators; for serviceId "s1" and msspId "u9" it is
                        // "CERT_STATEs1u9".
                        AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, "0x82400001");
                        UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, result.getPin(),
                                "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                                    @Override
                                    public void onResult(String message) {
                                        // Runs only when the update flow invokes this callback, so
                                        // Flutter's success event waits on it.
                                        signSuccess(201, null);
                                    }
                                }, null);
                    } else {
                        signSuccess(201, null);
                    }
                } else if (errCode.equals("89004042")) { //证书已过期，提示更新证书
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    // With null callbacks, nothing is reported to Flutter from this branch.
                    UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, result.getPin(),
                            "签名失败，当前证书已过期。", null, null);
                } else if (errCode.equals("89004041")) { //证书无法更新，提示重新下载证书
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    UpdateCertUtils.expireCannotUpdateToDownCert(activity, new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String message) {
                            // Closes the search route, not the list page.
                            NativeRouter.close(NativeRouter.SIGN_SEARCH_PAGE);
                        }
                    });
                } else if (errCode.equals("89003038")) { //证书尚未生成，提示等待证书导入
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    DialogUtil.showTipsDialog(activity, "证书尚未生成，请等待证书导入");
                } else if ("0x11000001".equals(errCode)) {//不做处理
                } else {
                    // Codes not handled above become a type 207 event carrying errCode and errMsg.
                    Map<Object, Object> data = new HashMap<>();
                    data.put("type", 207);
                    Map<Object, Object> dataMessage = new HashMap<>();
                    dataMessage.put("errCode", result.getErrCode());
                    dataMessage.put("errMsg", result.getErrMsg());
                    data.put("data", dataMessage);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureSearchPageEvent, data);
                }
            }
        });
    }

    private void signetSign(Map<Object, Object> args) {
        Activity activity = NativeRouter.getContext();
        // Reads flat top-level keys, unlike cossSign's nested maps.
        String msspId = (String) args.get("msspId");
        String signJobId = (String) args.get("signJobId");
        String pin = (String) args.get("pin");
        SignetApi signetApi = SignetApi.getInstance(activity);
        signetApi.signData(activity, msspId, signJobId, pin, true, new cn.org.bjca.unifysdk.signet.SignDataCallback() {
            @Override
            public void signResult(cn.org.bjca.unifysdk.signet.bean.SignDataResult result) {
                String errCode = result.getErrCode();
                if ("0x00000000".equals(errCode)) {//签名成功
                    Map<Object, Object> signResult = new HashMap<>();
                    signResult.put("signId", args.get("signId"));
                    // The result must hold at least one entry, and only the first signature is
                    // sent back with signId and pin.
                    signResult.put("signature", result.getSignDataInfoList().get(0).getSignature());
                    signResult.put("pin", result.getPin());
                    signSuccess(202, signResult);
                } else if ("0x11000001".equals(errCode)) {//不做处理

                } else {
                    // The error is shown in a dialog and Flutter gets no event.
                    DialogUtil.showTipsDialog(activity, result.getErrMsg());
                }
            }
        });
    }

    /**
     * Sends the same payload shape as the list page's signSuccess, but on the search page's
     * channel; data may be null.
     */
    public void signSuccess(int type, Map data) {
        Map<Object, Object> signSuccessData = new HashMap<>();
        signSuccessData.put("type", type);
        signSuccessData.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureSearchPageEvent, signSuccessData);
    }
}
