/*
 * Adds the PIN that was used to the signing result; it stays null until setPin is called.
 */
package cn.org.bjca.signet.component.core.bean.results;

/**
 * 以 PIN 码签署签名任务 (或校验 PIN 码) 的结果, 带回所用的 PIN 码 (调用方给的或用户输入的)
 */
public class SignDataPinResult extends SignDataResult {
    private String pin;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
