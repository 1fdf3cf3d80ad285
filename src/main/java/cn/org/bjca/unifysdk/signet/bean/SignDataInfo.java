/*
 * Mutable holder for one signature string; the setter stores the value as given, null included.
 */
package cn.org.bjca.unifysdk.signet.bean;

/**
 * 一个签名任务的签名 (Base64)
 */
public class SignDataInfo {
    private String signature;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
