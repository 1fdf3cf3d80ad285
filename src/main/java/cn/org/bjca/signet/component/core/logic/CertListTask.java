/*
 * Deletes one of a user's devices. It builds the shared request with UserStateTask.request, adds
 * the target deviceId, posts it to m2/deletedevice and finishes the activity with an empty
 * SignetBaseResult when the reply arrives. onResponse makes no errCode check of its own, so any
 * such check rests on TaskResponseListener.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.UserStateRequest;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.util.HttpClient;

/**
 * 删除设备 (1310): 解除该设备与用户证书的绑定
 */
public class CertListTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;
    private final String deviceId;

    /**
     * @param deviceId 要删除的设备 (设备列表中的 deviceId)
     */
    public CertListTask(SignetCoreApiActivity activity, String msspId, String deviceId) {
        this.activity = activity;
        this.msspId = msspId;
        this.deviceId = deviceId;
    }

    public void start() {
        // Loading is shown before the call; the activity finishes on reply, so this task never
        // hides loading itself.
        activity.showLoading();
        UserStateRequest request = UserStateTask.request(activity, msspId);
        // This is the device being removed, not the local one, which the device list call sends
        // instead.
        request.setDeviceId(deviceId);
        HttpClient.sendRequest(activity, "m2/deletedevice", request, MsspResponseBase.class,
                new TaskResponseListener<MsspResponseBase>(activity) {
                    @Override
                    void onResponse(MsspResponseBase response) {
                        activity.finishWithSuccess(new SignetBaseResult());
                    }
                });
    }
}
