/*
 * Lists the devices that hold the user's certificate. start builds the shared m2 request (appId,
 * msspId) through UserStateTask.request and adds this device's identifier. It posts the request to
 * m2/devicelist and returns the server's list unchanged in a DeviceListResult.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.DeviceListResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UserStateRequest;
import cn.org.bjca.signet.component.core.bean.results.DeviceListResult;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.HttpClient;

/**
 * 设备列表 (1309): 持有用户证书的设备, 标出本机
 */
public class PhoneSubmitTask {

    private final SignetCoreApiActivity activity;
    private final String msspId;

    public PhoneSubmitTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
        this.msspId = msspId;
    }

    public void start() {
        activity.showLoading();
        UserStateRequest request = UserStateTask.request(activity, msspId);
        try {
            // The device id must be known before sending; if it cannot be loaded, the request ends
            // with a failure and no network call is made, although the loading view was already
            // shown.
            request.setDeviceId(DeviceUtils.getDeviceId(activity));
        } catch (ConfigLoadException e) {
            activity.finishWithFailure("0x12200000", e.getMessage());
            return;
        }
        HttpClient.sendRequest(activity, "m2/devicelist", request, DeviceListResponse.class,
                new TaskResponseListener<DeviceListResponse>(activity) {
                    @Override
                    void onResponse(DeviceListResponse response) {
                        DeviceListResult result = new DeviceListResult();
                        // The list is passed through as received, without filtering or reordering.
                        result.setDeviceList(response.getDeviceList());
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
