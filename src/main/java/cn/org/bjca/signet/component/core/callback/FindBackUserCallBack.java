/*
 * Prepares a find-back request in one of two forms, chosen by constructor. Request code 1105
 * carries only a FindBackType. Code 1104 carries the user name, id card number and card type, and
 * optionally an enterprise organisation id and a PIN. getBundle writes into one Bundle held by the
 * instance and reads requestCode to decide which keys to add. No constructor checks for a stored
 * certificate, and only the 1104 forms validate their strings.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.FindBackType;
import cn.org.bjca.signet.component.core.enums.IdCardType;

public abstract class FindBackUserCallBack extends SignetBaseCallBack {

    /**
     * This is the only form that uses request code 1105, and it validates nothing.
     */
    public FindBackUserCallBack(Context context, FindBackType findBackType) {
        super(context);
        this.findBackType = findBackType;
        this.requestCode = 1105;
    }

    public FindBackUserCallBack(Context context, String userName, String idCardNumber, String enterpriseOrgId,String pin) {
        super(context);
        this.userName = userName;
        this.idCardNumber = idCardNumber;
        // The enterprise forms fix the card type at IdCardType.SF. With a PIN, all four strings
        // must be non-empty.
        this.idCardType = IdCardType.SF;
        this.enterOrg = enterpriseOrgId;
        this.userPin = pin;
        this.requestCode = 1104;

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(idCardNumber) || TextUtils.isEmpty(enterpriseOrgId)||TextUtils.isEmpty(pin)) {
            paramsExceptionCallBack();
        }
    }

    public FindBackUserCallBack(Context context, String userName, String idCardNumber, IdCardType idCardType,String pin) {
        super(context);
        this.userName = userName;
        this.idCardNumber = idCardNumber;
        this.idCardType = idCardType;
        this.userPin = pin;
        this.requestCode = 1104;

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(idCardNumber)||TextUtils.isEmpty(pin)) {
            paramsExceptionCallBack();
        }
    }

    public FindBackUserCallBack(Context context, String userName, String idCardNumber, IdCardType idCardType) {
        super(context);
        this.userName = userName;
        this.idCardNumber = idCardNumber;
        this.idCardType = idCardType;
        this.requestCode = 1104;

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(idCardNumber)) {
            paramsExceptionCallBack();
        }
    }

    public FindBackUserCallBack(Context context, String userName, String idCardNumber, String enterpriseOrgId) {

        super(context);
        this.userName = userName;
        this.idCardNumber = idCardNumber;
        this.idCardType = IdCardType.SF;
        this.enterOrg = enterpriseOrgId;
        this.requestCode = 1104;

        if (TextUtils.isEmpty(this.userName)
                || TextUtils.isEmpty(this.idCardNumber)
                || TextUtils.isEmpty(enterpriseOrgId)) {
            paramsExceptionCallBack();
        }

    }

    /**
     * Defaults to SF, matching the enterprise constructors; the IdCardType constructors overwrite
     * it with the caller's value.
     */
    private IdCardType idCardType=IdCardType.SF;
    /**
     * There is one Bundle per instance: each getBundle call adds to and returns this same object.
     * Repeated calls therefore overwrite the same keys rather than starting from an empty bundle.
     */
    private final Bundle bundle = new Bundle();
    /**
     * Reused by every failure, with only its code and message overwritten, so the subscriber
     * receives the same instance each time.
     */
    private final FindBackUserResult result = new FindBackUserResult();

    @Override
    public final Bundle getBundle() {
        bundle.putInt("REQ_CODE", requestCode);
        // For 1104, all five keys are written even when a value is null. For example, ENTER_ORG
        // and PIN are null after the two-string IdCardType constructor without a PIN.
        if (requestCode == 1104) {
            bundle.putString("USER_NAME", userName);
            bundle.putString("USER_ID_CARD_NUMBER", idCardNumber);
            bundle.putString("CARD_TYPE", idCardType.toString());
            bundle.putString("ENTER_ORG", enterOrg);
            bundle.putString("PIN", userPin);
        } else if (requestCode == 1105) {
            bundle.putString("FINDBACK_BY_SIGNET_TYPE", findBackType.toString());
        }
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onFindBackResult(result);
    }

    public abstract void onFindBackResult(FindBackUserResult findBackUserResult);

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onFindBackResult((FindBackUserResult) signetBaseResult);
    }

    private String idCardNumber;
    private String userName;
    private String userPin;
    private FindBackType findBackType;
    private String enterOrg;
    private final int requestCode;

}
