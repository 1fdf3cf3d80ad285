/*
 * Receives CossApi.getCert's result, which arrives before getCert returns.
 */
package cn.org.bjca.unifysdk.coss.callback;

import cn.org.bjca.signet.coss.bean.CossGetCertResult;

public interface GetCertCallBack {
    void onGetCert(CossGetCertResult result);
}
