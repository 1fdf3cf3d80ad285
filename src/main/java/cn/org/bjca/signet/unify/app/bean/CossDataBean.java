/*
 * Single read-only string filled from JSON; it is null if absent.
 */
package cn.org.bjca.signet.unify.app.bean;

/**
 * The decrypted content of a COSS signing QR code; data is the sign job id.
 */
public class CossDataBean {
    private String data;

    public String getData() {
        return data;
    }
}
