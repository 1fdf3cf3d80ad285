/*
 * Reply to m2/reqcert; CertRequest.saveCert stores all four fields under msspId and puts msspId,
 * mobile and userName into its result.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class ReqCertResponse extends MsspResponseBase {
    private String msspId;
    private String userName;
    private String mobile;
    private String signCert;

    public String getMsspId() {
        return msspId;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getSignCert() {
        return signCert;
    }
}
