/*
 * Registration request that uses the activation code alone, with app and device details and a
 * mobileID. Like the user-info variant it has setters only and does not extend CossRequestBase, so
 * it sends no access token; RegWithAuthCodeData has an accessToken field.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossRegwithAuthCodeRequest {
    private String authCode;
    private String appId;
    private String imei;
    private String appVersion;
    private String osVersion;
    private String deviceName;
    private String mobileID;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setMobileID(String mobileID) {
        this.mobileID = mobileID;
    }
}
