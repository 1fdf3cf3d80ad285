/*
 * Receives one request outcome: the parsed reply, or an error code and message.
 */
package cn.org.bjca.signet.coss.impl.callback;

/**
 * 网络请求结果, 在主线程回调
 */
public interface ApiCallback<T> {
    void onSuccess(T response);

    void onFailure(String errCode, String errMsg);
}
