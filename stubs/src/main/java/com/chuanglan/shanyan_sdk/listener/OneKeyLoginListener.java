// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener:
// told the outcome on the auth page (1000: the result is the token JSON {"token": ...}).
package com.chuanglan.shanyan_sdk.listener;

public interface OneKeyLoginListener {

    void getOneKeyLoginStatus(int code, String result);
}
