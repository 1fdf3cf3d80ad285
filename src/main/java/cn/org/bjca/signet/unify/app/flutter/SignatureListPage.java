/*
 * Bridges the Flutter signature list page to native code: one lazily created instance registers a
 * FlutterBoost listener on kFlutterSignatureListPageEvent, and each event's integer "type" chooses
 * between opening the search, batch or details page and running a signing call. COSS signing reads
 * nested service and user maps, calls CossApi.signData and, depending on the returned errCode,
 * stores a certificate state through AppShareUtil, starts a certificate update flow, shows a
 * dialog or reports back. Signet signing calls SignetApi.signData with flat arguments. Results
 * reach Flutter on kNativeSignatureListPageEvent, either through signSuccess or as a type 207
 * message.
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
 * 签署管理页面管理类
 */
public class SignatureListPage {

    /**
     * Built by the first getInstance call; building it is what registers the Flutter listener, so
     * no event is handled until getInstance has run once.
     */
    private static SignatureListPage instance;

    /**
     * Holds the handle FlutterBoost returns when the listener is added; while it is non-null,
     * addFlutterEventListener does not register a second listener.
     */
    private ListenerRemover remover;

    /**
     * These match the event's "type" in the first two switch cases; final int fields with literal
     * initializers are compile-time constants, which Java requires for case labels.
     */
    private final int signatureListPageEventTypeSearchList = 0;
    private final int signatureListPageEventTypeBatchToSign = 1;

    private SignatureListPage() {
        addFlutterEventListener();
    }

    /**
     * The null check and the assignment are not synchronized, so only one instance results when
     * every caller uses the same thread.
     */
    public static SignatureListPage getInstance() {
        if (instance == null) {
            instance = new SignatureListPage();
        }
        return instance;
    }

    /**
     * 打开签署管理页面
     */
    public void open() {
        NativeRouter.open(NativeRouter.SIGNATURE_LIST_PAGE);
    }

    /**
     * 注册Flutter发送过来的消息
     */
    private void addFlutterEventListener() {
        if (remover == null) {
            // args must be non-null here, because args.toString() runs before any other use of it.
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterSignatureListPageEvent, (key, args) -> {
                LoggerUtil.LogE("SignatureListPage", "Native收到flutter的事件===SignatureListPage==：" + args.toString());

                // "type" must be present and boxed as an Integer, or the cast or unboxing throws;
                // a value that matches no case is ignored.
                int type = (int) args.get("type");
                switch (type) {
                    case signatureListPageEventTypeSearchList: {
                        int statusType = (int) args.get("statusType");
                        String signJobStatus = (String) args.get("signJobStatus");
                        String signDataType = (String) args.get("signDataType");
                        SignatureSearchPage.getInstance().open(statusType, signJobStatus, signDataType);
                    }
                    break;

                    case signatureListPageEventTypeBatchToSign: {
                        BatchSignatureListPage.getInstance().open();
                    }
                    break;

                    case 100: {
                        // Passes the whole argument map on, so the details page reads its own keys
                        // from it.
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
     * Expects a "serviceInfo" map with serviceId and baseUrl, a "userInfo" map keyed "msspID"
     * (capital ID, unlike the "msspId" that signetSign reads), plus signJobId and pin; if either
     * nested map is missing, calling get on it throws.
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
        // The same activity is captured by the callback and used for preferences and dialogs.
        CossApi cossApi = CossApi.getInstance(activity, serviceId, baseUrl);
        cossApi.signData(activity, msspId, signJobId, pin, true, new SignDataCallback() {
            @Override
            public void signResult(SignDataResult result) {
                String errCode = result.getErrCode();
                // Only this branch leads to signSuccess; when certState is non-empty, success type
                // 201 is sent only after the update flow invokes its callback.
                if ("0x00000000".equals(errCode)) {//签名成功
                    if (!TextUtils.isEmpty(result.getCertState())) {
                        // The key joins the prefix, serviceId and msspId with no separator; for
                        // serviceId "s1" and msspId "u9" it becomes "CERT_STATEs1u9".
                        AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, "0x82400001");
                        UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, result.getPin(),
                                "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                                    @Override
                                    public void onResult(String message) {
                                        signSuccess(201, null);
                                    }
                                }, null);
                    } else {
                        signSuccess(201, null);
                    }
                } else if ("0x11000001".equals(errCode)) {//不做处理

                } else if (errCode.equals("89004042")) { //证书已过期，提示更新证书
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    // Both callbacks are null, so this branch never sends a result event to
                    // Flutter.
                    UpdateCertUtils.updateCert(activity, cossApi, serviceId, msspId, result.getPin(),
                            "签名失败，当前证书已过期。", null, null);
                } else if (errCode.equals("89004041")) { //证书无法更新，提示重新下载证书
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    UpdateCertUtils.expireCannotUpdateToDownCert(activity, new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String message) {
                            // Closes the list page once the download prompt calls back.
                            NativeRouter.close(NativeRouter.SIGNATURE_LIST_PAGE);
                        }
                    });
                } else if (errCode.equals("89003038")) { //证书尚未生成，提示等待证书导入
                    AppShareUtil.setInfo(activity, "CERT_STATE" + serviceId + msspId, errCode);
                    DialogUtil.showTipsDialog(activity, "证书尚未生成，请等待证书导入");
                } else {
                    // Any code not handled above goes to Flutter as type 207, with errCode and
                    // errMsg under "data".
                    Map<Object, Object> data = new HashMap<>();
                    data.put("type", 207);
                    Map<Object, Object> dataMessage = new HashMap<>();
                    dataMessage.put("errCode", result.getErrCode());
                    dataMessage.put("errMsg", result.getErrMsg());
                    data.put("data", dataMessage);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureListPageEvent, data);
                }
            }
        });
    }

    /**
     * Reads msspId, signJobId, pin and later signId from the top level of args, not from the
     * nested maps that cossSign uses.
     */
    private void signetSign(Map<Object, Object> args) {
        Activity activity = NativeRouter.getContext();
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
                    // A success result must carry at least one entry in its list, and only the
                    // first signature is returned.
                    signResult.put("signature", result.getSignDataInfoList().get(0).getSignature());
                    signResult.put("pin", result.getPin());
                    signSuccess(202, signResult);
                } else if ("0x11000001".equals(errCode)) {//不做处理

                } else {
                    // Failures show the SDK message in a dialog and send no event to Flutter,
                    // unlike cossSign.
                    DialogUtil.showTipsDialog(activity, result.getErrMsg());
                }
            }
        });
    }

    /**
     * Public so other code can report a result to the Flutter list page; data may be null, as on
     * the COSS success path, and is sent under "data" next to "type".
     */
    public void signSuccess(int type, Map data) {
        Map<Object, Object> signSuccessData = new HashMap<>();
        signSuccessData.put("type", type);
        signSuccessData.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeSignatureListPageEvent, signSuccessData);
    }
}
