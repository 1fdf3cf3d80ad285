/*
 * Data part of the certificate-download reply, holding the certificate status and the certificate.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 证书下载结果: certStatus 为 ACTIVE 时带证书 (Base64)
 */
public class AskForCertData {
    private String certStatus;
    private String cert;

    public String getCertStatus() {
        return certStatus;
    }

    public String getCert() {
        return cert;
    }
}
