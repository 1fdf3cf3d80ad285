/*
 * Registration request that pairs an activation code with identity details (name, ID number and ID
 * type) and details of the device and app. It has setters only and does not extend
 * CossRequestBase, so it sends no access token.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossRegWithUserInfoRequest {
    /**
     * Both registration requests carry authCode; this one adds the three identity fields and has
     * no mobileID.
     */
    private String authCode;
    private String appId;
    private String deviceName;
    private String imei;
    private String osVersion;
    private String userName;
    private String idNumber;
    private String idType;
    private String appVersion;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
