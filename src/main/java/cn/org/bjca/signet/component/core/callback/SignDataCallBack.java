/*
 * Prepares a signing request through four constructors. Request code 1201 is used when a signId is
 * given, with or without a PIN, and 1203 when only the msspID is given, with or without a PIN.
 * Each constructor reports a parameter failure when any of its own arguments is empty, and
 * otherwise reports a failure only when there is no local certificate. getBundle always writes all
 * four keys, so values a constructor did not set are sent as null.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract  class SignDataCallBack extends SignetBaseCallBack{
    private final int requestCode;
    private final String msspID;
    private final SignDataResult result = new SignDataResult();

    public SignDataCallBack(Context context, String msspID, String signId){
        super(context);
        this.msspID = msspID;
        this.signId = signId;
        this.requestCode = 1201;
        // The parameter check comes first, so the certificate lookup is never done with an empty
        // msspID.
        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(signId))
            paramsExceptionCallBack();
        else if (!CertUtil.hasLocalCert(context, msspID))
            noCertCallBack();

    }


    public SignDataCallBack(Context context, String msspID, String signId, String pin){
        super(context);
        this.msspID = msspID;
        this.signId = signId;
        this.pin = pin;
        this.requestCode = 1201;
        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(signId) || TextUtils.isEmpty(pin))
            paramsExceptionCallBack();
        else if (!CertUtil.hasLocalCert(context, msspID))
            noCertCallBack();

    }

    public SignDataCallBack(Context context, String msspID){
        super(context);
        // This form sends no signId, so SIGN_ID and PIN are both null in the bundle.
        this.requestCode = 1203;
        this.msspID = msspID;
        if (TextUtils.isEmpty(msspID))
            paramsExceptionCallBack();
        else if (!CertUtil.hasLocalCert(context, msspID))
            noCertCallBack();
    }


    /**
     * The PIN comes first so this signature, (String, Context, String), differs from the signId
     * constructor's (Context, String, String).
     */
    public SignDataCallBack(String pin, Context context, String msspID){
        super(context);
        this.requestCode = 1203;
        this.msspID = msspID;
        this.pin = pin;
        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(pin))
            paramsExceptionCallBack();
        else if (!CertUtil.hasLocalCert(context, msspID))
            noCertCallBack();
    }

    /**
     * These fields are not final because each constructor sets a different subset of them; unset
     * ones stay null and are still written by getBundle.
     */
    private String signId;
    private String pin;



    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", requestCode);
        bundle.putString("MSSP_ID", msspID);
        bundle.putString("SIGN_ID", signId);
        bundle.putString("PIN", pin);
        return bundle;
    }


    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        // Failures are copied into the shared SignDataResult, so the subclass always receives that
        // type even though the helpers build a plain SignetBaseResult.
        CallStateFlags.operating = false;
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onSignDataResult(result);
    }

    @Override
    public void onSuccessResult(SignetBaseResult result) {
        CallStateFlags.operating = false;
        // The cast requires that the success result passed in is a SignDataResult; anything else
        // throws ClassCastException.
        onSignDataResult((SignDataResult)result);
    }

    public abstract void onSignDataResult(SignDataResult signDataResult);

}
