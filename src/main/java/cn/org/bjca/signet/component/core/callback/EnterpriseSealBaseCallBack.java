/*
 * Asks for the base seal information of an msspID under request code 1306 and hands it to
 * onGetEnterpriseSealBase as an EnterpriseSealBaseInfo. The constructor rejects an empty msspID
 * and otherwise checks CertUtil for a stored certificate; getBundle then supplies MSSP_ID. Both
 * result handlers clear CallStateFlags.calling first, so the flag is already false while the
 * subscriber's method runs.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealBaseInfo;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract class EnterpriseSealBaseCallBack extends SignetBaseCallBack {

    public abstract void onGetEnterpriseSealBase(EnterpriseSealBaseInfo enterpriseSealBaseInfo);

    public EnterpriseSealBaseCallBack(Context context, String msspID) {
        super(context);
        this.msspID = msspID;
        if (TextUtils.isEmpty(msspID)) {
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
        bundle.putInt("REQ_CODE", 1306);
        bundle.putString("MSSP_ID", msspID);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        // A failure becomes a fresh EnterpriseSealBaseInfo holding only the error code and
        // message. This way the subscriber receives the same type on both paths.
        EnterpriseSealBaseInfo enterpriseSealBaseInfo = new EnterpriseSealBaseInfo();
        enterpriseSealBaseInfo.setErrCode(signetBaseResult.getErrCode());
        enterpriseSealBaseInfo.setErrMsg(signetBaseResult.getErrMsg());
        onGetEnterpriseSealBase(enterpriseSealBaseInfo);
    }

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onGetEnterpriseSealBase((EnterpriseSealBaseInfo) signetBaseResult);
    }

    private final String msspID;
}
