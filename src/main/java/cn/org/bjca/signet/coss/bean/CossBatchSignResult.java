/*
 * Typed result for reqCode 4 batch signing: the base code and message, the PIN that was used, and
 * a list of SignatureInfo.
 */
package cn.org.bjca.signet.coss.bean;

import java.util.List;

/**
 * 批量签名结果, 同时带回所用的 PIN 码
 */
public class CossBatchSignResult extends CossResultBase {
    private String pin;
    private List<SignatureInfo> signatureList;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public List<SignatureInfo> getSignatureList() {
        return signatureList;
    }

    public void setSignatureList(List<SignatureInfo> signatureList) {
        this.signatureList = signatureList;
    }
}
