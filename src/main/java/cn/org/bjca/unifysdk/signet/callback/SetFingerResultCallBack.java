/*
 * Single-method listener that receives the base result of a set-finger operation, with no extra
 * fields.
 */
package cn.org.bjca.unifysdk.signet.callback;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;

public interface SetFingerResultCallBack {
    void onSetFingerResult(SignetBaseResult result);
}
