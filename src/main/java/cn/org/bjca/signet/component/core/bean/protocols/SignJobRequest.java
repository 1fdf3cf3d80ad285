/*
 * Write-only request shared by the sign init and sign finish calls; any field left unset stays
 * null, so each call sets only what it needs.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2/signinit 与 m2/signfinish; signature 为 "r;s;公钥" (各为 Base64)
 */
public class SignJobRequest {
    private String appId;
    private String msspId;
    private String signId;
    private String signature;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
