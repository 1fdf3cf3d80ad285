/*
 * Single-method listener that receives the ReqCertResult once a certificate request finishes.
 */
package cn.org.bjca.unifysdk.signet.callback;

import cn.org.bjca.unifysdk.signet.bean.ReqCertResult;

public interface ReqCertResultCallBack {
    void onReqCertResult(ReqCertResult result);
}
