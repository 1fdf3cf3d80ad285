/*
 * Receives the signature picture query outcome in one callback.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;

public interface CossGetSignPicCallBack {
    void onGetSignPic(CossGetSignPicResult result);
}
