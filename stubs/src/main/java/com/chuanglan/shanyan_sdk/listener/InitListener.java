// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.listener.InitListener:
// told the outcome of OneKeyLoginManager.init (1022: ready).
package com.chuanglan.shanyan_sdk.listener;

public interface InitListener {

    void getInitStatus(int code, String result);
}
