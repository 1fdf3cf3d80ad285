/*
 * Queries the user's state on the server and reports it to a UserStateCallBack rather than ending
 * the request itself. request builds the appId-and-msspId request that the other tasks reuse;
 * start adds this device's identifier and posts to m2/userstate. Unlike in TaskResponseListener, a
 * non-zero errCode is a state to report, so it goes to callBack.onError. Only a transport failure
 * ends the request.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.UserStateRequest;
import cn.org.bjca.signet.component.core.callback.ResponseListener;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.listener.UserStateCallBack;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;

/**
 * 用户状态查询 (1301): 服务端按用户及其证书所在设备答复状态, errCode "0" 为正常, 其他为状态码;
 * 请求本身失败 (网络等) 时结束请求
 */
public class UserStateTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;
    /**
     * Receives both kinds of server reply; it is not called when the request itself fails.
     */
    private final UserStateCallBack callBack;

    public UserStateTask(SignetCoreApiActivity activity, String msspId, UserStateCallBack callBack) {
        this.activity = activity;
        this.msspId = msspId;
        this.callBack = callBack;
    }

    /**
     * 用户 msspId 的 m2 请求 (appId 取自 APP_ID)
     */
    static UserStateRequest request(SignetCoreApiActivity activity, String msspId) {
        UserStateRequest request = new UserStateRequest();
        // APP_ID is read on every call, so the next request picks up a changed preference.
        request.setAppId(PrefUtil.getValue(activity, "APP_ID"));
        request.setMsspId(msspId);
        return request;
    }

    public void start() {
        activity.showLoading();
        UserStateRequest request = request(activity, msspId);
        try {
            // The device id is required; a ConfigLoadException ends the request before any network
            // call.
            request.setDeviceId(DeviceUtils.getDeviceId(activity));
        } catch (ConfigLoadException e) {
            activity.finishWithFailure("0x12200000", e.getMessage());
            return;
        }
        HttpClient.sendRequest(activity, "m2/userstate", request, MsspResponseBase.class, new ResponseListener<MsspResponseBase>() {
            @Override
            public void onSuccess(MsspResponseBase response) {
                if ("0".equals(response.getErrCode())) {
                    // The "0" code itself is passed on as the state, so a normal user always
                    // produces onSuccess("0").
                    callBack.onSuccess(response.getErrCode());
                } else {
                    callBack.onError(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                activity.finishWithFailure(code, msg);
            }
        });
    }
}
