/*
 * Two read-only ids filled from JSON; either is null if absent.
 */
package cn.org.bjca.signet.unify.app.bean;

/**
 * The decrypted content of a Signet signing QR code.
 */
public class SignetSignQrCodeBean {
    private String signId;
    private String signJobId;

    public String getSignId() {
        return signId;
    }

    public String getSignJobId() {
        return signJobId;
    }
}
