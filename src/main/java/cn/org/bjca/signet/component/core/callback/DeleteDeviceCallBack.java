/*
 * Builds a request that carries an msspID and a device id under request code 1310. The constructor
 * checks both strings and then the stored certificate. Whichever result arrives is passed
 * unchanged to onDelDeviceResult, after CallStateFlags.calling is cleared.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

@Deprecated
public abstract class DeleteDeviceCallBack extends SignetBaseCallBack {

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", 1310);
        bundle.putString("MSSP_ID", msspID);
        bundle.putString("DEL_DEVIVE_ID",id);
        return bundle;
    }

    public abstract void onDelDeviceResult(SignetBaseResult signetBaseResult);

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onDelDeviceResult(signetBaseResult);
    }

    @Override
    public void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onDelDeviceResult(signetBaseResult);
    }

    public DeleteDeviceCallBack(Context context, String msspID,String id) {
        super(context);
        this.msspID=msspID;
        this.id=id;
        // TextUtils.isEmpty treats null and "" alike, so an empty msspID or id takes the
        // parameter-error path. In that case the certificate is never looked up; the certificate
        // check runs only when both strings are present.
        if (TextUtils.isEmpty(msspID)||TextUtils.isEmpty(id)) {
            paramsExceptionCallBack();
        } else {
            if (!CertUtil.hasCert(context, msspID)) {
                noCertCallBack();
            }
        }
    }

    private String msspID;
    private String id;

}
