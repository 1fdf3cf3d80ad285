/*
 * Requests information on one document id for an msspID under request code 1308 and delivers it as
 * a DocuInfoResult through onGetDocuInfo. The constructor rejects empty arguments and fails
 * enterprise users at once through onFailureResult. Otherwise it checks for a stored certificate.
 * Failures reuse the single result field, copying only the error code and message into it, so
 * every failure delivers the same instance.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.DocuInfoResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.CertUtil;
import cn.org.bjca.signet.component.core.util.DeviceUtil;

public abstract class DocuInfoCallBack extends SignetBaseCallBack {

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", 1308);
        bundle.putString("DOCU_ID", docuId);
        bundle.putString("MSSP_ID", msspID);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        result.setErrCode(signetBaseResult.getErrCode());
        result.setErrMsg(signetBaseResult.getErrMsg());
        onGetDocuInfo(result);
    }

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        // Expects a DocuInfoResult; any other SignetBaseResult subtype makes the cast throw
        // ClassCastException.
        onGetDocuInfo((DocuInfoResult) signetBaseResult);
    }

    public abstract void onGetDocuInfo(DocuInfoResult docuInfoResult);

    public DocuInfoCallBack(Context context, String msspID, String docuId) {
        super(context);
        this.msspID = msspID;
        this.docuId = docuId;

        if (TextUtils.isEmpty(msspID) || TextUtils.isEmpty(docuId)) {
            paramsExceptionCallBack();
        } else {
            // Field initializers run right after super(context) returns, so result already exists
            // when this branch fills it. The return skips the certificate check, so an enterprise
            // user never reaches noCertCallBack.
            if (DeviceUtil.isEnterpriseUser(msspID)) {
                //如果是企业用户，该功能不支持，返回异常参数错误
                CallStateFlags.callFailed = true;
                result.setErrCode("0x12200001");
                result.setErrMsg("参数异常 : 该功能不允许企业用户调用");
                onFailureResult(result);
                return;
            }
            if (!CertUtil.hasCert(context, msspID)) {
                noCertCallBack();
            }
        }
    }

    private final String docuId;
    private final String msspID;
    private final DocuInfoResult result = new DocuInfoResult();
}
