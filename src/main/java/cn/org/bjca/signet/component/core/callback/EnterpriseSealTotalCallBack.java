/*
 * Requests the total seal information for an msspID under request code 1307 and delivers it as an
 * EnterpriseSealTotalInfo through onEnterpriseSealTotal. Construction checks the msspID and then
 * the stored certificate, and getBundle builds a new Bundle on each call. Both handlers clear
 * CallStateFlags.calling before delivery.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealTotalInfo;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract class EnterpriseSealTotalCallBack extends SignetBaseCallBack{

    public EnterpriseSealTotalCallBack(Context context,String msspID) {
        super(context);
        this.msspID=msspID;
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
        bundle.putInt("REQ_CODE", 1307);
        bundle.putString("MSSP_ID", msspID);
        return bundle;
    }

    /**
     * Receives both outcomes; on failure only the error code and message are set in the object it
     * gets.
     */
    public abstract void onEnterpriseSealTotal(EnterpriseSealTotalInfo enterpriseSealBaseInfo);

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        EnterpriseSealTotalInfo enterpriseSealTotalInfo=new EnterpriseSealTotalInfo();
        enterpriseSealTotalInfo.setErrCode(signetBaseResult.getErrCode());
        enterpriseSealTotalInfo.setErrMsg(signetBaseResult.getErrMsg());
        onEnterpriseSealTotal(enterpriseSealTotalInfo);
    }

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        // Because this method is final, subclasses cannot change the cast. A result that is not an
        // EnterpriseSealTotalInfo throws ClassCastException.
        onEnterpriseSealTotal((EnterpriseSealTotalInfo) signetBaseResult);
    }


    private final String msspID;

}
