/*
 * Checks a sign-image request while the callback is being built. It rejects an empty msspID and
 * enterprise users with immediate failures and reports a no-certificate failure when there is no
 * local certificate. When a certificate exists the constructor returns quietly, and getBundle then
 * supplies the msspID and the chosen request code. Failures are copied into a single
 * SignImageResult field, while successes must already be SignImageResult instances because they
 * are cast.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.component.core.util.CertUtil;
import cn.org.bjca.signet.component.core.util.DeviceUtil;

/**
 * 签章图片相关
 */
public abstract class SetSignImageCallBack extends SignetBaseCallBack {

    private final String msspID;
    private final int requestCode;
    private final SignImageResult result = new SignImageResult();

    public SetSignImageCallBack(Context context, String msspID, SetSignImgType type) {
        super(context);
        this.msspID = msspID;
        // Only SET_HANDWRITING maps to 1303; every other SetSignImgType value gets 1304.
        this.requestCode = type == SetSignImgType.SET_HANDWRITING ? 1303 : 1304;

        if (TextUtils.isEmpty(msspID)) {
            paramsExceptionCallBack();
        } else {

            // 判断是否为企业用户调用 --- > 是则不支持
            if (DeviceUtil.isEnterpriseUser(msspID)) {
                // Marked before reporting so the shared state shows that a result was already
                // delivered during construction.
                CallStateFlags.resultReturned = true;
                result.setErrCode("0x12200001");
                result.setErrMsg("参数异常 : 该功能不允许企业用户调用");
                onFailureResult(result);
                // Without this return, an enterprise user with no certificate would also receive
                // the no-certificate failure, giving two results.
                return;
            }


            // 判断本地是否有证书
            if (CertUtil.hasLocalCert(context, msspID)) {
                return;
            }

            noCertCallBack();

        }
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("MSSP_ID", msspID);
        bundle.putInt("REQ_CODE", requestCode);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.operating = false;
        // The field result is already initialised here even when this runs from the constructor,
        // because field initialisers run before the constructor body.
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onSetSignImageResult(result);
    }

    @Override
    public void onSuccessResult(SignetBaseResult result) {
        CallStateFlags.operating = false;
        // The cast throws ClassCastException if a plain SignetBaseResult is passed in as a
        // success.
        onSetSignImageResult((SignImageResult) result);
    }

    public abstract void onSetSignImageResult(SignImageResult signImageResult);
}
