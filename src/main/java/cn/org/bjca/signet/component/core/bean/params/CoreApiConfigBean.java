/*
 * Holds the app identifier and the signing service base URL read from the bundled config file,
 * through plain getters and setters that do no checking.
 */
package cn.org.bjca.signet.component.core.bean.params;

/**
 * assets/signet_config.json 的内容
 */
public class CoreApiConfigBean {
    private String appId;
    private String signetServUrl;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSignetServUrl() {
        return signetServUrl;
    }

    public void setSignetServUrl(String signetServUrl) {
        this.signetServUrl = signetServUrl;
    }
}
