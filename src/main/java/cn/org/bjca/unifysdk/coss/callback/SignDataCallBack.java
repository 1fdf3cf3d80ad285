/*
 * Receives CossApi.challengeSign's converted result; signing tasks use SignDataCallback instead.
 */
package cn.org.bjca.unifysdk.coss.callback;

import cn.org.bjca.unifysdk.coss.bean.SignDataResult;

public interface SignDataCallBack {
    void onSignData(SignDataResult result);
}
