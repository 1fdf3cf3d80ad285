/*
 * Has one method per step of the challenge signing flow, from PIN input and signing start to the
 * signature with its certificate, job id and PIN.
 */
package cn.org.bjca.signet.coss.impl.callback;

/**
 * 挑战签名流程 (ChallengePinFlow) 的各步结果
 */
public interface PinCallback {
    void onPinInput();

    void onSignStart();

    void onSignSuccess(String signature, String cert, String signJobId, String pin);

    void onCertStateChanged(boolean certStateChanged);

    void onLoginError(String errCode, String errMsg);

    void onError(String errCode, String errMsg);
}
