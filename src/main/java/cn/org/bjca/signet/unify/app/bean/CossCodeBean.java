/*
 * Read-only fields filled from JSON by name. The getter for sUrl is named getsUrl after the
 * field's lowercase s.
 */
package cn.org.bjca.signet.unify.app.bean;

/**
 * The JSON of a COSS QR code: the service addresses in plain text and the encrypted content in o.
 */
public class CossCodeBean {
    private String sUrl;
    private String outsideSUrl;
    private String o;

    public String getsUrl() {
        return sUrl;
    }

    public String getOutsideSUrl() {
        return outsideSUrl;
    }

    public String getO() {
        return o;
    }
}
