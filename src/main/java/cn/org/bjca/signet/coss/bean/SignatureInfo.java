/*
 * One job ID and signature pair from a batch-sign reply; getters only.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 批量签名中一个签名任务的签名 (Base64)
 */
public class SignatureInfo {
    private String signJobId;
    private String signature;

    public String getSignJobId() {
        return signJobId;
    }

    public String getSignature() {
        return signature;
    }
}
