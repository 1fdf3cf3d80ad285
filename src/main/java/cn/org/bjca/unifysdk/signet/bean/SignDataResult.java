/*
 * Carries the base result plus a list of per-task signatures. The list reference is stored and
 * returned as is, so the caller and this object share the same list.
 */
package cn.org.bjca.unifysdk.signet.bean;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;

import java.util.List;

/**
 * 签名结果; 调用方要求带回 PIN 码时 pin 为所用的 PIN 码
 */
public class SignDataResult extends SignetBaseResult {
    private String pin;
    private List<SignDataInfo> signDataInfoList;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public List<SignDataInfo> getSignDataInfoList() {
        return signDataInfoList;
    }

    public void setSignDataInfoList(List<SignDataInfo> signDataInfoList) {
        this.signDataInfoList = signDataInfoList;
    }
}
