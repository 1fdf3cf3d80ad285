/*
 * Auto-login request with the same device and identity fields as AuthenticationRequest plus
 * mobileID. It has setters only, so it is filled field by field and then sent. Any field that is
 * not set stays null.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class AutoLoginRequest {
    private String appId;
    private String appVersion;
    private String deviceName;
    private String imei;
    private String keyId;
    private String mobileID;
    private String msspId;
    private String osVersion;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setMobileID(String mobileID) {
        this.mobileID = mobileID;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
