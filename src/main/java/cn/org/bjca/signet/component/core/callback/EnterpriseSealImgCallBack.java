/*
 * Requests one seal image, named by imageID, for an msspID under request code 1305 and delivers it
 * as an EnterpriseSealImg through onGetEnterpriseSealImgResult. The constructor requires both
 * strings to be non-empty before it checks for a stored certificate. On success the received
 * object is passed through with a cast. On failure a new EnterpriseSealImg is built holding only
 * the error code and message.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.EnterpriseSealImg;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

public abstract class EnterpriseSealImgCallBack extends SignetBaseCallBack {


    public abstract void onGetEnterpriseSealImgResult(EnterpriseSealImg enterpriseSealImg);

    public EnterpriseSealImgCallBack(Context context,String msspID, String imageID) {
        super(context);

        this.msspID = msspID;
        this.imageID = imageID;

        // A null or empty value in either argument calls paramsExceptionCallBack and skips the
        // certificate lookup entirely.
        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(imageID)) {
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
        bundle.putInt("REQ_CODE", 1305);
        bundle.putString("MSSP_ID", msspID);
        bundle.putString("IMAGEID",imageID);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        EnterpriseSealImg enterpriseSealImg = new EnterpriseSealImg();
        enterpriseSealImg.setErrCode(signetBaseResult.getErrCode());
        enterpriseSealImg.setErrMsg(signetBaseResult.getErrMsg());
        onGetEnterpriseSealImgResult(enterpriseSealImg);

    }

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        onGetEnterpriseSealImgResult((EnterpriseSealImg) signetBaseResult);
    }

    private final String msspID;
    private final String imageID;
}
