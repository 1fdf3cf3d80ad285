/*
 * Receives the PIN change outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossModifyPinResult;

public interface CossModifyPinCallBack {
    void onModifyPinResult(CossModifyPinResult result);
}
