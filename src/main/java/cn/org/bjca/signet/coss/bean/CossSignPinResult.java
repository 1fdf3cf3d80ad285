/*
 * Result type for request codes 5, 7 and 9, adding the PIN to the signing fields.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 签名结果, 同时带回所用的 PIN 码
 */
public class CossSignPinResult extends CossSignResult {
    private String pin;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
