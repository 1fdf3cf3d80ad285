/*
 * Wraps the collaborative-signing SDK for one service; each instance keeps only appId and baseUrl,
 * and every call first gets the SDK instance for that pair through api(). Most methods pass their
 * arguments straight on. The signing methods convert the SDK's CossSignPinResult into
 * SignDataResult through signDataResult and drop the PIN unless backPin is set. qrSignData chains
 * the QR scanner into signData. getUserList narrows the SDK's user map, which spans services, down
 * to this appId.
 */
package cn.org.bjca.unifysdk.coss;

import android.content.Context;

import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.bean.CossBioStatusResult;
import cn.org.bjca.signet.coss.bean.CossClearCertResult;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.enums.BioType;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.enums.SetSignImgType;
import cn.org.bjca.signet.coss.interfaces.CossCertProcessCallBack;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossReqCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetFingerCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetSignImageCallBack;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.bean.UserListResult;
import cn.org.bjca.unifysdk.coss.bean.SignDataResult;
import cn.org.bjca.unifysdk.coss.callback.GetCertCallBack;
import cn.org.bjca.unifysdk.coss.callback.SignDataCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 协同签名服务 (内网) 接口, 一个服务 (appId, baseUrl) 一个实例: 每次调用先让 SignetCossApi 指向该服务,
 * 再交给它的流程. 带 PIN 码参数的接口在 PIN 码为空时由界面输入; backPin 为 true 时结果带回所用的 PIN 码
 */
public class CossApi {

    /**
     * appId also filters getUserList; baseUrl goes only to the SDK.
     */
    private final String appId;
    private final String baseUrl;

    private CossApi(String appId, String baseUrl) {
        this.appId = appId;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns a new object on every call; no instance is cached, unlike SignetApi.getInstance.
     */
    public static CossApi getInstance(Context context, String appId, String baseUrl) {
        return new CossApi(appId, baseUrl);
    }

    private SignetCossApi api() {
        // Called anew by every method instead of being kept in a field, so the SDK instance is
        // resolved for this appId and baseUrl at call time.
        return SignetCossApi.getCossApiInstance(appId, baseUrl);
    }

    /**
     * 协同签名的流程没有隐私协议确认, 无可设置
     */
    public void setShowPrivacy(Context context, boolean show) {
    }

    public void reqCert(Context context, String activeCode, String pin, CossReqCertCallBack callBack) {
        api().reqCert(context, activeCode, pin, callBack);
    }

    /**
     * 证书状态处理: 下载待生成的证书, 或更新即将过期 (已过期) 的证书
     */
    public void certProcessCenter(Context context, String msspId, String pin, CossCertProcessCallBack callBack) {
        api().certProcessCenter(context, msspId, pin, callBack);
    }

    public void getCert(Context context, String msspId, CertType certType, GetCertCallBack callBack) {
        // Synchronous despite the callback: the SDK result is delivered before this method
        // returns.
        callBack.onGetCert(api().getCert(context, msspId, certType));
    }

    public void challengeSign(Context context, String msspId, String pin, boolean backPin, SignDataCallBack callBack) {
        // The lambda adapts the SDK's callback to SignDataCallBack from the callback package,
        // whereas signData uses SignDataCallback from this package.
        api().cossSignChallengePinBackPin(context, msspId, pin, result -> callBack.onSignData(signDataResult(result, backPin)));
    }

    /**
     * 签署签名任务 (SD_ 开头的任务 ID 或签名任务二维码的内容)
     */
    public void signData(Context context, String msspId, String signJobId, String pin, boolean backPin, SignDataCallback callback) {
        // The result goes through signDataResult, so the PIN is kept only when backPin is true.
        api().cossSignDataBackPin(context, msspId, signJobId, pin, result -> callback.signResult(signDataResult(result, backPin)));
    }

    /**
     * 扫描签名任务二维码并签署; 扫码失败或取消时结果为扫码的错误码
     */
    public void qrSignData(Context context, String msspId, String pin, boolean backPin, SignDataCallback callback) {
        SignetQrApi.useQrFunc(new QrBaseCallBack(context) {
            @Override
            public void onQrResult(QrResultBean qrResult) {
                // Only this scanner code leads on to signing. Any other code is copied into a
                // SignDataResult whose signature, certState and pin stay unset.
                if ("0x00000000".equals(qrResult.getErrCode())) {
                    // The scanned text becomes signJobId, reusing signData's flow and its backPin
                    // handling.
                    signData(context, msspId, qrResult.getQrCode(), pin, backPin, callback);
                    return;
                }
                SignDataResult result = new SignDataResult();
                result.setErrCode(qrResult.getErrCode());
                result.setErrMsg(qrResult.getErrMsg());
                callback.signResult(result);
            }
        });
    }

    public CossClearCertResult clearCert(Context context, String msspId) {
        // Synchronous; returns the SDK's own result type unchanged.
        return api().clearCert(context, msspId);
    }

    /**
     * 修改 PIN 码; 为空的原 PIN 码与新 PIN 码由界面输入, 结果的 pin 为新 PIN 码
     */
    public void modifyPin(Context context, String msspId, String oldPin, String newPin, boolean backPin, CossModifyPinCallBack callBack) {
        api().modifyPin(context, msspId, oldPin, newPin, result -> {
            // Changes the SDK's result object before passing it on: without backPin, the new PIN
            // is cleared from it.
            if (!backPin) {
                result.setPin(null);
            }
            callBack.onModifyPinResult(result);
        });
    }

    /**
     * 本服务的本地用户; SDK 的列表含各服务的用户, 键为 "用户标识||服务标识" (或只有用户标识)
     */
    public UserListResult getUserList(Context context) {
        List<UserBean> list = new ArrayList<>();
        for (Map.Entry<String, String> user : api().getUserList(context).entrySet()) {
            // split takes a regex, so the bars are escaped. "u1||app1" gives ["u1","app1"], while
            // a key without "||" gives a single element, and such a key is kept for every service.
            String[] key = user.getKey().split("\\|\\|");
            // A key with a different service id is dropped, and any elements after the second are
            // ignored.
            if (key.length == 1 || appId.equals(key[1])) {
                list.add(new UserBean(key[0], user.getValue()));
            }
        }
        UserListResult result = new UserListResult();
        // Always this code and message; only the map of the SDK's result is read.
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setUserList(list);
        return result;
    }

    public void setSignatureImage(Context context, String msspId, SetSignImgType type, CossSetSignImageCallBack callBack) {
        api().setSignatureImage(context, msspId, type, callBack);
    }

    public CossBioStatusResult getBioIDStatus(Context context, String msspId, BioType bioType) {
        return api().getBioIDStatus(context, msspId, bioType);
    }

    public void setFingerStatus(Context context, String msspId, String pin, CossSetFingerType type, CossSetFingerCallBack callBack) {
        api().setFingerStatus(context, msspId, pin, type, callBack);
    }

    /**
     * Copies the four SDK fields into the app's result type. Here signature is a single string,
     * unlike SignetApi's list of SignDataInfo.
     */
    private static SignDataResult signDataResult(CossSignPinResult signed, boolean backPin) {
        SignDataResult result = new SignDataResult();
        result.setErrCode(signed.getErrCode());
        result.setErrMsg(signed.getErrMsg());
        result.setCertState(signed.getCertState());
        result.setSignature(signed.getSignature());
        if (backPin) {
            result.setPin(signed.getPin());
        }
        return result;
    }
}
