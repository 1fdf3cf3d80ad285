/*
 * Certificate-download request naming the user, the app and the key by ID; it has setters only, so
 * it is built and sent and never read back.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class AskForCertRequest {
    private String userId;
    private String appId;
    private String keyId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
