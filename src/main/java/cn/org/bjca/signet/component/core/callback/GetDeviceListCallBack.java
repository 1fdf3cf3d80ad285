/*
 * Requests the device list of an msspID under request code 1309 and delivers a DeviceListResult to
 * onGetDeviceListResult. The constructor rejects an empty msspID and otherwise checks for a stored
 * certificate. A failure wraps the error code and message in a new DeviceListResult, while success
 * casts the received result. Both handlers clear CallStateFlags.calling first.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.DeviceListResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

@Deprecated
public abstract class GetDeviceListCallBack extends SignetBaseCallBack {


    public GetDeviceListCallBack(Context context, String msspID) {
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
        bundle.putInt("REQ_CODE", 1309);
        bundle.putString("MSSP_ID", msspID);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        DeviceListResult deviceListResult = new DeviceListResult();
        deviceListResult.setErrCode(signetBaseResult.getErrCode());
        deviceListResult.setErrMsg(signetBaseResult.getErrMsg());
        onGetDeviceListResult(deviceListResult);
    }

    public abstract void onGetDeviceListResult(DeviceListResult deviceListResult);

    /**
     * This method is not final, so subclasses may override it. An override that skips super leaves
     * CallStateFlags.calling unchanged.
     */
    @Override
    public void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onGetDeviceListResult((DeviceListResult) signetBaseResult);
    }

    private final String msspID;
}
