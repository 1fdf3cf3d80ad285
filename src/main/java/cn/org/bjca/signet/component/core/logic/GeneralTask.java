/*
 * Verifies a PIN by having the server check a signature made with it, and for request 1302 also
 * keeps an encrypted copy of that PIN for fingerprint signing. start fetches a challenge from
 * m2/pinchallenge, then SignTask.withPin uses the given PIN or asks the user. verify signs the
 * challenge through SignTask.signFinish exactly as if it were a signing job. Only after the server
 * accepts that signature is the PIN stored (1302) and returned in a SignDataPinResult.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignInitResponse;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.FingerUtil;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;

/**
 * 校验 PIN 码 (1208), 开启指纹签名 (1302): 以 PIN 码签名服务端的随机挑战 (m2/pinchallenge), 服务端以证书
 * 验证通过即 PIN 码正确; 1302 再将 PIN 码加密保存 (_FINGER_IV, _FINGER_ENC_RESULT), 供指纹签名解密.
 * 调用方未给 PIN 码时由用户输入; 成功的结果带回 PIN 码
 */
public class GeneralTask {

    private final SignetCoreApiActivity activity;
    private final int requestCode;
    private final String msspId;
    /**
     * May be null or empty, in which case the user is prompted; the PIN actually checked and
     * returned is the one passed to verify, not this field.
     */
    private final String pin;
    private final String appId;

    public GeneralTask(SignetCoreApiActivity activity, int requestCode, String msspId, String pin) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.msspId = msspId;
        this.pin = pin;
        // Read once at construction and used only for the fingerprint encryption; the challenge
        // and finish requests read APP_ID again on their own.
        this.appId = PrefUtil.getValue(activity, "APP_ID");
    }

    public void start() {
        activity.showLoading();
        HttpClient.sendRequest(activity, "m2/pinchallenge", UserStateTask.request(activity, msspId), SignInitResponse.class,
                new TaskResponseListener<SignInitResponse>(activity) {
                    @Override
                    void onResponse(SignInitResponse challenge) {
                        SignTask.withPin(activity, pin, input -> verify(challenge, input));
                    }
                });
    }

    private void verify(SignInitResponse challenge, final String pin) {
        // The challenge's signId is wrapped in an ordinary job request, so the server sees the PIN
        // check as a m2/signfinish for that challenge.
        SignTask.signFinish(activity, msspId, SignTask.jobRequest(activity, msspId, challenge.getSignId()), challenge, pin,
                new TaskResponseListener<SignFinishResponse>(activity) {
                    @Override
                    void onResponse(SignFinishResponse response) {
                        // Reached only after the server accepted the signature, so a wrong PIN is
                        // never encrypted or stored.
                        if (requestCode == 1302) {
                            try {
                                String[] encrypted = FingerUtil.encryptPin(msspId, appId, pin);
                                CertStore certStore = CertStore.getInstance(activity);
                                // Index 1 goes to _FINGER_ENC_RESULT and index 0 to _FINGER_IV;
                                // whatever reads them back must use the same keys.
                                certStore.setValue(msspId, "_FINGER_ENC_RESULT", encrypted[1]);
                                certStore.setValue(msspId, "_FINGER_IV", encrypted[0]);
                            } catch (Exception e) {
                                // A failure here ends the whole request even though the PIN was
                                // verified, and no PIN is returned.
                                activity.finishWithFailure("0x12200000", e.getMessage());
                                return;
                            }
                        }
                        SignDataPinResult result = new SignDataPinResult();
                        result.setPin(pin);
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
