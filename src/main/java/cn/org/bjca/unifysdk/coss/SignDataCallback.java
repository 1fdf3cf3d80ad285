/*
 * Result callback used by CossApi.signData and qrSignData; CossApi.challengeSign uses
 * SignDataCallBack instead.
 */
package cn.org.bjca.unifysdk.coss;

import cn.org.bjca.unifysdk.coss.bean.SignDataResult;

public interface SignDataCallback {
    void signResult(SignDataResult result);
}
