/*
 * Request that starts authentication, built from the mssp and key IDs, the app ID and details of
 * the device and its software. It has setters only, so it is filled and sent and never read back.
 * AutoLoginRequest carries the same fields plus mobileID.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class AuthenticationRequest {
    private String msspId;
    private String keyId;
    private String imei;
    private String osVersion;
    private String appVersion;
    private String deviceName;
    private String appId;

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
