/*
 * Receives the signature image upload outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;

public interface CossSetSignImageCallBack {
    void onSetSignImage(CossUploadSignatureResult result);
}
