/*
 * Three-way outcome callback: success with code, message and data; cancel; or failure.
 */
package cn.org.bjca.signet.unify.app.callback;

import java.util.Map;

public interface LanReqCertCallBack {
    void onSuccess(String errCode, String errMsg, Map data);

    void onCancel();

    void onFail(String errCode, String errMsg);
}
