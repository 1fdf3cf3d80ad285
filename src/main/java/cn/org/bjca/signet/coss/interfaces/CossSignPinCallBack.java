/*
 * Receives the PIN signing outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossSignPinResult;

public interface CossSignPinCallBack {
    void onCossSignPin(CossSignPinResult result);
}
