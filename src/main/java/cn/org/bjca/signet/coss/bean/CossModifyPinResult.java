/*
 * Result type the API activity builds for request code 6, both on success and on error.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 修改 PIN 码结果, pin 为新 PIN 码
 */
public class CossModifyPinResult extends CossResultBase {
    private String pin;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
