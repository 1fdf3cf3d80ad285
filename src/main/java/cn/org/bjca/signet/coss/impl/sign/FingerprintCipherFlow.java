/*
 * Checks a PIN by completing one challenge signature through ChallengePinFlow, then encrypts that
 * PIN with the user's key from SecretUtil and stores the ciphertext and IV in the database. A
 * successful store returns a success result. Any failure, in the challenge flow or in the
 * encryption, returns an error carrying the cert-state flag recorded after login.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.util.Base64;

import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.PinCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.SecretUtil;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

// 加密 PIN 码并保存, 供指纹解锁使用
public class FingerprintCipherFlow {
    /**
     * Set after login through onCertStateChanged; both the success and the error result read it.
     */
    private boolean certStateChanged = false;

    private SignetCossApiActivity activity;

    private CoreDataBaseDao dao;
    private String userId;
    private String pin;
    private String appId;

    public FingerprintCipherFlow(SignetCossApiActivity activity, String userId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
        this.pin = pin;

        appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);
    }

    // 加密 PIN 码并保存密文和 IV
    private void encryptFingerprintResult(String secret) {
        try {
            SecretKey secretKey = SecretUtil.getSecretKey(userId);

            // init in encrypt mode without an IV parameter picks a fresh random IV, which has to
            // be stored with the ciphertext because decryption needs both.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // getBytes uses the platform default charset, so decoding the decrypted bytes needs
            // the same charset.
            byte encryptCode[] = cipher.doFinal(secret.getBytes());
            byte iv[] = cipher.getIV();

            String encryptedPin = Base64.encodeToString(encryptCode, Base64.NO_WRAP);
            String ivStr = Base64.encodeToString(iv, Base64.NO_WRAP);

            // The ciphertext is written before the IV; ChallengePinFlow treats a stored
            // "_FINGER_IV" as the sign that an encrypted PIN exists.
            dao.updateInfo(userId, appId, "_FINGER_ENC_RESULT", encryptedPin);
            dao.updateInfo(userId, appId, "_FINGER_IV", ivStr);

            CossResultBase result = new CossResultBase();
            result.setErrCode("0x00000000");
            result.setErrMsg("\u6210\u529f");

            // The cert-state code is set only when login reported a change.
            if (certStateChanged) {
                result.setCertState("0x82400001");
            }

            activity.returnResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Key lookup, cipher or storage failures all return "0x12200000" with the exception
            // message.
            reportError("0x12200000", e.getMessage());
        }
    }

    private void reportError(String errorCode, String errorMsg) {
        activity.returnErrorWithCertState(errorCode, errorMsg, certStateChanged);
    }

    // 流程开始
    public void start() {
        ChallengePinFlow challengePinFlow = new ChallengePinFlow(activity, userId, pin, new PinCallback() {
            @Override
            public void onSignStart() {
                activity.showLoading();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                reportError(errorCode, errorMsg);
            }

            @Override
            public void onSignSuccess(String signature, String cert, String signId, String pin) {
                // The PIN is stored only after the server accepted a signature made with it; the
                // signature, certificate and sign id are not kept.
                encryptFingerprintResult(pin);
            }

            @Override
            public void onCertStateChanged(boolean certStateChanged) {
                FingerprintCipherFlow.this.certStateChanged = certStateChanged;
            }

            @Override
            public void onPinInput() {
                activity.hideLoading();
            }

            @Override
            public void onLoginError(String errorCode, String errorMsg) {
                activity.returnLoginError(errorCode, errorMsg);
            }
        });

        challengePinFlow.start();
    }
}
