/*
 * Receives the sign list query outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetSignListResult;

public interface CossGetSignListCallBack {
    void onGetSignList(CossGetSignListResult result);
}
