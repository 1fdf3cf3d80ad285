/*
 * Two-field settings holder read and written through plain getters and setters. Neither value is
 * checked, so either may stay null.
 */
package cn.org.bjca.unifysdk.signet.bean;

/**
 * 签名服务配置: 应用标识与服务地址
 */
public class SignetConfig {
    private String appId;
    private String servUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServUrl() {
        return servUrl;
    }

    public void setServUrl(String servUrl) {
        this.servUrl = servUrl;
    }
}
