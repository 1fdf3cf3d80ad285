/*
 * Callback of SignetApi.signData, carrying the Signet-side SignDataResult with its list of
 * signatures.
 */
package cn.org.bjca.unifysdk.signet;

import cn.org.bjca.unifysdk.signet.bean.SignDataResult;

public interface SignDataCallback {
    void signResult(SignDataResult result);
}
