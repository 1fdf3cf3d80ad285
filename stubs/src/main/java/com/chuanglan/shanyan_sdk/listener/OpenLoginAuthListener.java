// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener:
// told whether the auth page opened (1000: shown).
package com.chuanglan.shanyan_sdk.listener;

public interface OpenLoginAuthListener {

    void getOpenLoginAuthStatus(int code, String result);
}
