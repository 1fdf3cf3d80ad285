/*
 * Prepares a deprecated PIN-signing request that always uses request code 1206. All three of
 * msspID, signJobId and PIN must be non-empty, otherwise a parameter failure is reported at once.
 * The constructor then reports a failure only when no local certificate exists. Failures are
 * copied into a single SignDataPinResult field, and successes are cast to that type before
 * reaching onSignDataPinResult.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract class SignDataWithPinCallBack extends SignetBaseCallBack {
    private final int requestCode;
    private final String msspID;
    private final SignDataPinResult result = new SignDataPinResult();
    private final String pin;

    /**
     * Not final, unlike the other fields, although the single constructor always assigns it.
     */
    private String signJobId;
    @Deprecated
    public SignDataWithPinCallBack(Context context, String msspID, String signJobId, String pin) {
        super(context);

        this.msspID = msspID;
        this.signJobId = signJobId;
        this.pin = pin;
        this.requestCode = 1206;
        if(TextUtils.isEmpty(msspID) || TextUtils.isEmpty(signJobId) || TextUtils.isEmpty(pin))
            paramsExceptionCallBack();
        else if(!CertUtil.hasLocalCert(context, msspID))
            noCertCallBack();
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", requestCode);
        bundle.putString("MSSP_ID", msspID);
        // The job id is sent under the same SIGN_ID key that SignDataCallBack uses for its signId.
        bundle.putString("SIGN_ID", signJobId);
        bundle.putString("PIN", pin);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.operating = false;
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onSignDataPinResult(result);
    }

    @Override
    public void onSuccessResult(SignetBaseResult result) {
        CallStateFlags.operating = false;
        // The cast throws ClassCastException unless the success result is a SignDataPinResult.
        onSignDataPinResult((SignDataPinResult) result);
    }

    public abstract void onSignDataPinResult(SignDataPinResult pinResult);
}
