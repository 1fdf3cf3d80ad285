/*
 * Receives the user state query outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;

public interface CossGetUserStateCallBack {
    void onGetUserState(CossGetUserStateResult result);
}
