/*
 * Adapts the Signet core SDK behind one shared instance that has no state of its own; the service
 * configuration lives in the SDK and is set through initConfig. Interactive operations go through
 * SignetCoreApi.useCoreFunc with an SDK callback subclass, whose override forwards to the caller's
 * callback. Queries and certificate removal call SignetToolApi synchronously. Where a PIN is
 * optional, an empty one selects the SDK constructor without a PIN. SDK results are converted into
 * the app's own beans by reqCertResult and signDataResult.
 */
package cn.org.bjca.unifysdk.signet;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.signet.component.core.activity.SignetCoreApi;
import cn.org.bjca.signet.component.core.activity.SignetToolApi;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.results.BioStatusResult;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.GetCertResult;
import cn.org.bjca.signet.component.core.bean.results.GetUserListResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.FindBackUserCallBack;
import cn.org.bjca.signet.component.core.callback.RegisterCallBack;
import cn.org.bjca.signet.component.core.callback.SetFingerCallBack;
import cn.org.bjca.signet.component.core.callback.SetSignImageCallBack;
import cn.org.bjca.signet.component.core.callback.SignDataCallBack;
import cn.org.bjca.signet.component.core.callback.SignetBaseCallBack;
import cn.org.bjca.signet.component.core.enums.CertType;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.component.core.enums.RegisterType;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.util.CertUtil;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.bean.UserListResult;
import cn.org.bjca.unifysdk.signet.bean.CertResult;
import cn.org.bjca.unifysdk.signet.bean.ReqCertResult;
import cn.org.bjca.unifysdk.signet.bean.SignDataInfo;
import cn.org.bjca.unifysdk.signet.bean.SignDataResult;
import cn.org.bjca.unifysdk.signet.bean.SignetConfig;
import cn.org.bjca.unifysdk.signet.callback.FindBackUserResultCallBack;
import cn.org.bjca.unifysdk.signet.callback.ReqCertResultCallBack;
import cn.org.bjca.unifysdk.signet.callback.SetFingerResultCallBack;
import cn.org.bjca.unifysdk.signet.callback.SetSignPicResultCallBack;
import cn.org.bjca.unifysdk.signet.callback.SignDataResultCallBack;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 签名服务 (外网) 接口: 交给 Signet 核心 (SignetCoreApi.useCoreFunc 与其回调, SignetToolApi) 执行.
 * 带 PIN 码参数的接口在 PIN 码为空时由界面输入; backPin 为 true 时结果带回所用的 PIN 码
 */
public class SignetApi {

    /**
     * The class holds no other fields, so every caller shares the same stateless object.
     */
    private static SignetApi instance;

    private SignetApi() {
    }

    /**
     * synchronized, so that concurrent first calls still create only one object.
     */
    public static synchronized SignetApi getInstance(Context context) {
        if (instance == null) {
            instance = new SignetApi();
        }
        return instance;
    }

    /**
     * 切换签名服务: 应用标识与服务地址都有效时才保存服务地址
     */
    public SignetBaseResult initConfig(Context context, SignetConfig config) {
        // The appId is set first, and the service URL is set only if that call returns
        // "0x00000000". When setting the appId fails, the URL is not touched and the appId's
        // failure is returned.
        SignetBaseResult result = SignetCoreApi.setAppId(context, config.getAppId());
        return "0x00000000".equals(result.getErrCode()) ? SignetCoreApi.setSignetServUrl(context, config.getServUrl()) : result;
    }

    /**
     * 申请证书前是否先确认隐私协议 (隐私模式 "0" 为确认)
     */
    public void setShowPrivacy(Context context, boolean show) {
        // show false maps to mode 1; no other modes are passed.
        SignetCoreApi.setShowPrivacyMode(context, show ? 0 : 1);
    }

    /**
     * 激活码 (或其二维码内容 {"version","operType","data"}) 申请证书
     */
    public void reqCert(Context context, String activeCode, String pin, ReqCertResultCallBack callBack) {
        // TextUtils.isEmpty treats null and "" alike, so either one picks the constructor without
        // a PIN. Both branches use RegisterType.COORDINATE and route the result through
        // reqCertResult.
        SignetCoreApi.useCoreFunc(TextUtils.isEmpty(pin)
                ? new RegisterCallBack(context, activeCode, RegisterType.COORDINATE) {
                    @Override
                    public void onRegisterResult(RegisterResult registerResult) {
                        callBack.onReqCertResult(reqCertResult(registerResult));
                    }
                }
                : new RegisterCallBack(context, activeCode, RegisterType.COORDINATE, pin) {
                    @Override
                    public void onRegisterResult(RegisterResult registerResult) {
                        callBack.onReqCertResult(reqCertResult(registerResult));
                    }
                });
    }

    /**
     * 以姓名与证件找回用户 (重新申请证书)
     */
    public void findbackUserInfo(Context context, String name, String idCardNumber, IdCardType idCardType, String pin,
                                 FindBackUserResultCallBack callBack) {
        // Makes the same empty-PIN choice as reqCert, but passes the SDK's FindBackUserResult on
        // unconverted.
        SignetCoreApi.useCoreFunc(TextUtils.isEmpty(pin)
                ? new FindBackUserCallBack(context, name, idCardNumber, idCardType) {
                    @Override
                    public void onFindBackResult(FindBackUserResult findBackUserResult) {
                        callBack.onFindBackResult(findBackUserResult);
                    }
                }
                : new FindBackUserCallBack(context, name, idCardNumber, idCardType, pin) {
                    @Override
                    public void onFindBackResult(FindBackUserResult findBackUserResult) {
                        callBack.onFindBackResult(findBackUserResult);
                    }
                });
    }

    /**
     * 签署签名任务
     */
    public void signData(Context context, String msspId, String signJobId, String pin, boolean backPin, SignDataCallback callback) {
        // Both branches convert the result through signDataResult, and backPin decides whether the
        // PIN used is kept.
        SignetCoreApi.useCoreFunc(TextUtils.isEmpty(pin)
                ? new SignDataCallBack(context, msspId, signJobId) {
                    // The parameter type is fully qualified because this class's SignDataResult
                    // import names the app's bean.
                    @Override
                    public void onSignDataResult(cn.org.bjca.signet.component.core.bean.results.SignDataResult signDataResult) {
                        callback.signResult(signDataResult(signDataResult, backPin));
                    }
                }
                : new SignDataCallBack(context, msspId, signJobId, pin) {
                    @Override
                    public void onSignDataResult(cn.org.bjca.signet.component.core.bean.results.SignDataResult signDataResult) {
                        callback.signResult(signDataResult(signDataResult, backPin));
                    }
                });
    }

    /**
     * 挑战签名: 以 PIN 码签署服务端的随机挑战, 即校验 PIN 码 (REQ_CODE 1208)
     */
    public void challengeSign(Context context, String msspId, String pin, boolean backPin, SignDataResultCallBack callBack) {
        // Built from the generic SignetBaseCallBack: getBundle supplies the request, and both
        // result paths meet in onSuccessResult.
        SignetCoreApi.useCoreFunc(new SignetBaseCallBack(context) {
            {
                // Runs in the instance initializer, so the check happens during construction,
                // before useCoreFunc receives the callback.
                if (!CertUtil.hasLocalCert(context, msspId)) {
                    noCertCallBack();
                }
            }

            @Override
            public Bundle getBundle() {
                Bundle bundle = new Bundle();
                bundle.putInt("REQ_CODE", 1208);
                bundle.putString("MSSP_ID", msspId);
                // A null or empty PIN is put into the bundle as it is; unlike the other methods,
                // there is no separate constructor without a PIN.
                bundle.putString("PIN", pin);
                return bundle;
            }

            @Override
            public void onFailureResult(SignetBaseResult result) {
                // Failures take the same path as successes, so the caller gets one callback either
                // way and tells them apart by errCode.
                onSuccessResult(result);
            }

            @Override
            public void onSuccessResult(SignetBaseResult result) {
                // Resets CallStateFlags.operating before reporting, for failure and success alike,
                // since both come through here.
                CallStateFlags.operating = false;
                callBack.onSignResult(signDataResult(result, backPin));
            }
        });
    }

    public SignetBaseResult clearCert(Context context, String msspId) {
        // Always removes every certificate type of the user.
        return SignetToolApi.clearCert(context, msspId, CertType.ALL_CERT);
    }

    public GetCertResult getUserCert(Context context, String msspId, CertType certType) {
        return SignetToolApi.getUserCert(context, msspId, certType);
    }

    /**
     * 解析证书 (Base64): 持有人, 主题, 颁发者, 序列号与有效期
     */
    public CertResult analyzeCert(String cert) {
        CertResult result;
        try {
            // Base64.DEFAULT accepts line breaks in the text, and a decode or parse error of any
            // kind lands in the catch.
            result = new CertResult(new X509CertificateHolder(Base64.decode(cert, Base64.DEFAULT)));
        } catch (Exception e) {
            result = new CertResult();
            // The failure result carries only this code and the exception message.
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:" + e.getMessage());
            return result;
        }
        // Reached only when parsing succeeded.
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        return result;
    }

    /**
     * 设置签章: 手写或手写文字
     */
    public void setSignPic(Context context, String msspId, SetSignImgType type, SetSignPicResultCallBack callBack) {
        // No PIN is taken here, and the result is forwarded unconverted.
        SignetCoreApi.useCoreFunc(new SetSignImageCallBack(context, msspId, type) {
            @Override
            public void onSetSignImageResult(SignImageResult signImageResult) {
                callBack.onSetSignPicResult(signImageResult);
            }
        });
    }

    public BioStatusResult getBioIDStatus(Context context, String msspId) {
        // Synchronous; unlike CossApi.getBioIDStatus, it takes no bio type argument.
        return SignetToolApi.getBioStatus(context, msspId);
    }

    /**
     * 开启 (校验 PIN 码后以指纹密钥保存) 或关闭指纹签名
     */
    public void setFingerStatus(Context context, String msspId, String pin, SetFingerOperType type, SetFingerResultCallBack callBack) {
        // Makes the same empty-PIN choice as reqCert, and the result is forwarded as it is.
        SignetCoreApi.useCoreFunc(TextUtils.isEmpty(pin)
                ? new SetFingerCallBack(context, msspId, type) {
                    @Override
                    public void onSetFingerResult(SignetBaseResult result) {
                        callBack.onSetFingerResult(result);
                    }
                }
                : new SetFingerCallBack(context, msspId, type, pin) {
                    @Override
                    public void onSetFingerResult(SignetBaseResult result) {
                        callBack.onSetFingerResult(result);
                    }
                });
    }

    public UserListResult getUserList(Context context) {
        GetUserListResult users = SignetToolApi.getUserList(context);
        UserListResult result = new UserListResult();
        // The error code and message are copied from the SDK, unlike CossApi, which fixes them.
        result.setErrCode(users.getErrCode());
        result.setErrMsg(users.getErrMsg());
        List<UserBean> list = new ArrayList<>();
        // A null map yields an empty list, never a null one. Keys are used whole as msspID, with
        // no splitting by service.
        if (users.getUserListMap() != null) {
            for (Map.Entry<String, String> user : users.getUserListMap().entrySet()) {
                list.add(new UserBean(user.getKey(), user.getValue()));
            }
        }
        result.setUserList(list);
        return result;
    }

    private static ReqCertResult reqCertResult(RegisterResult registerResult) {
        ReqCertResult result = new ReqCertResult();
        result.setErrCode(registerResult.getErrCode());
        result.setErrMsg(registerResult.getErrMsg());
        result.setMsspID(registerResult.getMsspID());
        // The SDK's userName and userMobile are renamed to name and mobile.
        result.setName(registerResult.getUserName());
        result.setMobile(registerResult.getUserMobile());
        return result;
    }

    /**
     * 签名与挑战签名成功时 SDK 的结果为 SignDataPinResult (带签名与所用的 PIN 码)
     */
    private static SignDataResult signDataResult(SignetBaseResult sdkResult, boolean backPin) {
        SignDataResult result = new SignDataResult();
        result.setErrCode(sdkResult.getErrCode());
        result.setErrMsg(sdkResult.getErrMsg());
        List<SignDataInfo> list = new ArrayList<>();
        // Any other result type gives an empty signature list and no PIN, whatever backPin is.
        if (sdkResult instanceof SignDataPinResult) {
            SignDataPinResult signed = (SignDataPinResult) sdkResult;
            if (backPin) {
                result.setPin(signed.getPin());
            }
            if (signed.getSignDataInfos() != null) {
                // Makes one SignDataInfo per signed item, copying only its signature, so two infos
                // give a list of two; a null collection leaves the list empty.
                for (SignDataInfos infos : signed.getSignDataInfos()) {
                    SignDataInfo info = new SignDataInfo();
                    info.setSignature(infos.getSignature());
                    list.add(info);
                }
            }
        }
        // The list is set even when empty, so it is never null.
        result.setSignDataInfoList(list);
        return result;
    }
}
