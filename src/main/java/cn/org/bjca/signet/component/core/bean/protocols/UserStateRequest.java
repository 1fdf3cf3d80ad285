/*
 * Shared request for the per-user m2 calls. UserStateTask.request builds it; CertListTask then
 * adds the device to delete, while CertOperation sends it without a deviceId.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2/userstate 与 m2/devicelist (deviceId 为本机), m2/deletedevice (deviceId 为要删除的设备),
 * m2/pinchallenge, m2/enterpriseseallist, m2/enterprisesealtotal (不带 deviceId)
 */
public class UserStateRequest {
    private String appId;
    private String msspId;
    private String deviceId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
