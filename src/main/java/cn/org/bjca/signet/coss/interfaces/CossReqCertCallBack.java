/*
 * Receives the certificate request outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossReqCertResult;

public interface CossReqCertCallBack {
    void onCossReqCert(CossReqCertResult result);
}
