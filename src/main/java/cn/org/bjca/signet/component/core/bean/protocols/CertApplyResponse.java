/*
 * Reply to m2/certapply; CertRequest.apply keeps requestNo and needLiveCheck for the later OTP
 * steps and shows mobile on the activation page.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class CertApplyResponse extends MsspResponseBase {
    private String requestNo;
    private String mobile;
    /** The request needs the face check (live check) before the certificate is issued. */
    private boolean needLiveCheck;

    public String getRequestNo() {
        return requestNo;
    }

    public String getMobile() {
        return mobile;
    }

    public boolean isNeedLiveCheck() {
        return needLiveCheck;
    }
}
