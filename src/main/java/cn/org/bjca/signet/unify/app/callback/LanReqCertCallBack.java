package cn.org.bjca.signet.unify.app.callback;

import java.util.Map;

public interface LanReqCertCallBack {
    /**
     * The message comes before the code here, which is the reverse of the order in onFail.
     */
    void onSuccess(String errMsg, String errCode, Map data);

    void onCancel();

    void onFail(String errCode, String errMsg);
}
