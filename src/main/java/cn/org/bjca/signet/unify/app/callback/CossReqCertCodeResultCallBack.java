/*
 * Callback that delivers a certificate-request code result as an untyped Map.
 */
package cn.org.bjca.signet.unify.app.callback;

import java.util.Map;

public interface CossReqCertCodeResultCallBack {
    void onResult(Map resultMap);
}
