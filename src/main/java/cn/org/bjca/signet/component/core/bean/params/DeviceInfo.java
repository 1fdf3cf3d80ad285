/*
 * Carries details about the handset and the host app, which PrecheckRequest embeds as its
 * deviceInfo field; every field is a plain string with no validation, so a field left unset stays
 * null.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class DeviceInfo {
    /**
     * Stays null unless a setter is called; this bean never reads anything from the device itself.
     */
    private String imei;
    private String imsi;
    private String osVersion;
    private String deviceName;
    private String appVersion;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
