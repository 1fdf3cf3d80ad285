/*
 * Single-method listener that receives the SignDataResult, with its signatures and optional PIN,
 * from a signing call.
 */
package cn.org.bjca.unifysdk.signet.callback;

import cn.org.bjca.unifysdk.signet.bean.SignDataResult;

public interface SignDataResultCallBack {
    void onSignResult(SignDataResult result);
}
