/*
 * Prepares registration requests under two codes. Code 1101 carries an auth code, optionally with
 * a PIN, and 1102 carries at most a PIN. Each constructor sets requestCode and the strings it
 * needs. getBundle always writes REQ_CODE, PIN and AUTH_CODE, leaving null wherever a value is
 * unset. Results go to onRegisterResult, and failures reuse the single result field.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.RegisterType;

public abstract class RegisterCallBack extends SignetBaseCallBack {

    /**
     * Sets only code 1102; PIN and AUTH_CODE are sent as null, and nothing is validated.
     */
    public RegisterCallBack(Context context) {
        super(context);
        this.requestCode = 1102;
    }

    @Deprecated
    public RegisterCallBack(Context context, String activeCode) {
        super(context);
        this.activeCode = activeCode;
        this.requestCode = 1101;
        if (TextUtils.isEmpty(activeCode)) {
            paramsExceptionCallBack();
        }
    }

    /**
     * Every type registers with the code under 1101, as the constructor with a pin does. The empty
     * check runs for every type.
     */
    public RegisterCallBack(Context context, String authCode, RegisterType registerType) {
        super(context);
        this.activeCode = authCode;
        this.requestCode = 1101;
        if (TextUtils.isEmpty(authCode)) {
            paramsExceptionCallBack();
        }
    }

    public RegisterCallBack(Context context, String authCode, RegisterType registerType,String pin) {
        super(context);
        // Unlike the other constructors, this one assigns fields only after the check passes. On
        // empty input requestCode stays at the int default 0, so getBundle would send REQ_CODE 0
        // with null strings.
        if (TextUtils.isEmpty(authCode)||TextUtils.isEmpty(pin)) {
            paramsExceptionCallBack();
        }else {
            this.activeCode = authCode;
            this.userPin=pin;
            this.requestCode = 1101;
        }

    }

    /**
     * The String comes first because a constructor taking (Context, String) already exists. The
     * swapped order keeps the two overloads distinct, since both have the same parameter types.
     */
    public RegisterCallBack(String userPin,Context context) {
        super(context);
        this.requestCode = 1102;
        this.userPin = userPin;
        if (TextUtils.isEmpty(userPin)) {
            paramsExceptionCallBack();
        }
    }

    private final RegisterResult result = new RegisterResult();

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", requestCode);
        bundle.putString("PIN", userPin);
        bundle.putString("AUTH_CODE", activeCode);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onRegisterResult(result);
    }

    public abstract void onRegisterResult(RegisterResult registerResult);

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onRegisterResult((RegisterResult) signetBaseResult);
    }

    private int requestCode;
    private String userPin;
    private String activeCode;
}
