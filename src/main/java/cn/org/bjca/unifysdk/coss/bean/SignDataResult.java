/*
 * Flat signing result for the collaborative service. errCode, errMsg and certState come from
 * CossResultBase, and CossApi.signDataResult fills them together with the single signature.
 */
package cn.org.bjca.unifysdk.coss.bean;

import cn.org.bjca.signet.coss.bean.CossResultBase;

/**
 * 签名结果 (以字段名传给 Flutter): 签名, 证书状态; 调用方要求带回 PIN 码时 pin 为所用的 PIN 码
 */
public class SignDataResult extends CossResultBase {
    private String signature;
    private String pin;

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
