/*
 * Builds a login request for an msspID in one of two forms: request code 1205 without a sign id,
 * or 1204 with one. Both constructors reject empty input and then check for a stored certificate.
 * getBundle always writes SIGN_ID, which is null in the 1205 form. Results reach onLoginResult,
 * and failures reuse one LoginResult field.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.LoginResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract class LoginCallBack extends SignetBaseCallBack {

    @Deprecated
    public LoginCallBack(Context context, String msspID) {
        super(context);
        this.msspID = msspID;
        this.requestCode = 1205;
        if (TextUtils.isEmpty(msspID)) {
            paramsExceptionCallBack();
        } else {
            if (!CertUtil.hasCert(context, msspID)) {
                noCertCallBack();
            }
        }
    }

    @Deprecated
    public LoginCallBack(Context context, String msspID, String signId) {
        super(context);
        this.msspID = msspID;
        this.signId = signId;
        this.requestCode = 1204;
        // Here both msspID and signId must be non-empty before the certificate is looked up.
        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(signId)) {
            paramsExceptionCallBack();
        } else {
            if (!CertUtil.hasCert(context, msspID)) {
                noCertCallBack();
            }
        }
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", requestCode);
        bundle.putString("MSSP_ID", msspID);
        bundle.putString("SIGN_ID", signId);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        // Only the code and message are copied into the shared result, so its other fields stay at
        // their defaults. Each failure delivers the same instance.
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onLoginResult(result);
    }

    public abstract void onLoginResult(LoginResult result);

    /**
     * This method is not final; an overriding subclass that skips super leaves
     * CallStateFlags.calling unchanged.
     */
    @Override
    public void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onLoginResult((LoginResult) signetBaseResult);
    }

    private final int requestCode;
    private final String msspID;
    private String signId;
    private final LoginResult result = new LoginResult();
}
