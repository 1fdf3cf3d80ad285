/*
 * Single-method listener that receives the SignImageResult of a set-sign-picture operation.
 */
package cn.org.bjca.unifysdk.signet.callback;

import cn.org.bjca.signet.component.core.bean.results.SignImageResult;

public interface SetSignPicResultCallBack {
    void onSetSignPicResult(SignImageResult result);
}
