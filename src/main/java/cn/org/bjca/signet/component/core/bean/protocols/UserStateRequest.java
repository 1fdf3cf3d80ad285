package cn.org.bjca.signet.component.core.bean.protocols;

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
