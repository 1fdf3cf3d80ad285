/*
 * Confirmation request that ties a signature to a sign job and a key, with a version string. It
 * does not extend CossRequestBase, so it carries no access token.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class ConfirmRequest {
    private String keyId;
    private String signature;
    private String signJobId;
    private String version;

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignJobId(String signJobId) {
        this.signJobId = signJobId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
