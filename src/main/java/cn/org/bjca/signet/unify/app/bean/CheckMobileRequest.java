/*
 * Request body with an auth code and app id; its fields are set, then serialized.
 */
package cn.org.bjca.signet.unify.app.bean;

public class CheckMobileRequest {
    private String authCode;
    private String appId;

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
