/*
 * Receives the state data on success, or an error code and message.
 */
package cn.org.bjca.signet.component.core.listener;

/**
 * 用户状态查询 (UserStateTask) 的结果: 状态正常, 或服务端给出的状态码
 */
public interface UserStateCallBack {

    void onSuccess(String data);

    void onError(String errCode, String errMsg);
}
