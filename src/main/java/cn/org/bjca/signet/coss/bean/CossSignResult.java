/*
 * Signing outcome holding the certificate, the signature and the sign job ID as strings, beside
 * the inherited error fields. CossSignPinResult extends it to add the PIN.
 */
package cn.org.bjca.signet.coss.bean;

public class CossSignResult extends CossResultBase {
    private String cert;
    private String signature;
    private String signId;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }
}
