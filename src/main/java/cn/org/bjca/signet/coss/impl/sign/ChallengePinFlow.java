/*
 * Drives one PIN-protected signature of a server challenge. start logs the user in, requests a
 * challenge with the returned access token, makes sure a PIN is available, signs the challenge
 * locally and submits the signature to the server. Each step continues from the asynchronous
 * callback of the step before, and every outcome reaches the caller through the PinCallback,
 * including onCertStateChanged right after login and onPinInput before PIN entry. The PIN comes
 * from the constructor, a PIN dialog, or SecretUtil decryption when a fingerprint IV is stored,
 * and the pin field is overwritten with whichever is used.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.coss.impl.callback.PinCallback;
import cn.org.bjca.signet.coss.impl.callback.SecretCallback;
import cn.org.bjca.signet.coss.impl.bean.protocol.ChallengePinData;
import cn.org.bjca.signet.coss.impl.bean.protocol.ChallengePinResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossRequestBase;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignFinishRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignFinishResponse;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;
import cn.org.bjca.signet.coss.impl.utils.DigestUtil;
import cn.org.bjca.signet.coss.impl.utils.SecretUtil;

public class ChallengePinFlow {
    /**
     * Stays null when the device id could not be read; start checks this and then does nothing.
     */
    private String deviceId;

    private Context context;
    private CoreDataBaseDao dao;
    private String userId;
    private String pin;
    private String appId;

    /**
     * Receives every result; onError may already be called from inside the constructor, before
     * start.
     */
    private PinCallback callback;

    public ChallengePinFlow(Context context, String userId, String pin, PinCallback callback) {
        this.context = context;

        this.userId = userId;
        this.pin = pin;

        this.callback = callback;

        appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(context);

        // If the device id cannot be read, onError fires from the constructor, but the object is
        // still built. deviceId then stays null, and start does nothing, so the error is reported
        // once.
        try {
            deviceId = DeviceInfoUtil.getDeviceId(context);
        } catch (PkiException e) {
            e.printStackTrace();
            callback.onError("0x12200000", e.getMessage());
        }
    }

    // 确保 PIN 码可用
    private void ensurePin(ChallengePinData challengePinData) {
        // 目前还没有 pin, 需要去获取
        if (TextUtils.isEmpty(pin)) {
            // PIN 码交互开始
            callback.onPinInput();

            // A stored "_FINGER_IV" value selects decryption of a saved PIN; without one the user
            // types the PIN into a dialog.
            String iv = dao.getInfo(userId, appId, "_FINGER_IV");

            if (TextUtils.isEmpty(iv)) {
                // Cancelling ends the flow with "0x11000001"; the typed text becomes the PIN as
                // is, with no check before signing.
                DialogUtil2.showPinDialog(context, new DialogUtil2.InputCallback() {
                    @Override
                    public void onCancel() {
                        callback.onError("0x11000001", "\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                    }

                    @Override
                    public void onInput(String input) {
                        pin = input;
                        signChallenge(challengePinData);
                    }
                });
            }
            else {
                // Four outcomes: a decrypted PIN continues to signing, onFallback shows the same
                // PIN dialog as above, cancel reports "0x11000001", and a decryption error reports
                // "0x12200000" with its message.
                SecretUtil.decryptPin(context, userId, new SecretCallback() {
                    @Override
                    public void onCancel() {
                        callback.onError("0x11000001", "\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                    }

                    @Override
                    public void onPinDecrypted(String decryptedPin) {
                        pin = decryptedPin;
                        signChallenge(challengePinData);
                    }

                    @Override
                    public void onFallback() {
                        DialogUtil2.showPinDialog(context, new DialogUtil2.InputCallback() {
                            @Override
                            public void onCancel() {
                                callback.onError("0x11000001", "\u7528\u6237\u53d6\u6d88\u64cd\u4f5c");
                            }

                            @Override
                            public void onInput(String input) {
                                pin = input;
                                signChallenge(challengePinData);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMsg) {
                        callback.onError("0x12200000", errorMsg);
                    }
                });
            }
        }
        // 已经有 pin 了
        else {
            // A PIN given to the constructor is used directly, with no prompt and no onPinInput
            // call.
            signChallenge(challengePinData);
        }
    }

    // 获取签名挑战
    private void requestChallengePin(String accessToken) {
        // The challenge request uses the token from the login callback, while the finish request
        // in signChallenge reads "_TOKEN" from storage.
        CossRequestBase requestBase = new CossRequestBase();
        requestBase.setAccessToken(accessToken);

        ApiClient.sendRequest(context, "/mobile/v1/challengePin", requestBase, ChallengePinResponse.class, new ApiCallback<ChallengePinResponse>() {
            @Override
            public void onSuccess(ChallengePinResponse response) {
                int status = response.getStatus();

                // Only status 200 continues; any other status ends the flow with the status as a
                // string code, e.g. "500".
                if (status == 200) {
                    ChallengePinData data = response.getData();
                    ensurePin(data);
                }
                else {
                    callback.onError(String.valueOf(status), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    // 签名
    private void signChallenge(final ChallengePinData challengePinData) {
        String cert;
        byte[] challenge;
        byte[] random;
        byte[] signParam;
        byte signArr[][];
        final String signJobId;
        String cliSignature;

        // Called before any local work, so callers that hid the loading indicator for PIN entry
        // can show it again.
        callback.onSignStart();

        // Upper-cased and trimmed, so a policy such as " sm2 " matches; RSA is tested first, so a
        // policy naming both RSA and SM2 uses the RSA keys.
        String algoPolicy = challengePinData.getAlgoPolicy().toUpperCase().trim();

        String signType = challengePinData.getSignType();

        // Any sign type other than "AUTH", compared without case, selects the SIGN certificate and
        // random value.
        boolean isAuth = "AUTH".equalsIgnoreCase(signType);

        String certKey = "";
        String randomKey = "";

        if (algoPolicy.contains("RSA")) {
            certKey = isAuth ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
            randomKey = isAuth ? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM";
        }
        else if (algoPolicy.contains("SM2")) {
            certKey = isAuth ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
            randomKey = isAuth ? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";
        }

        cert = dao.getInfo(userId, appId, certKey);
        // The stored random value and the challenge fields are Base64 without line wrapping.
        random = Base64.decode(dao.getInfo(userId, appId, randomKey), Base64.NO_WRAP);
        challenge = Base64.decode(challengePinData.getData(), Base64.NO_WRAP);
        signParam = Base64.decode(challengePinData.getSignParame(), Base64.NO_WRAP);

        try {
            // The signing key is derived anew for each signature from the device id, the stored
            // random value, the PIN bytes and the stored "_ALGO_VERSION"; it lives only in this
            // local.
            byte signKey[] = CryptoUtil.deriveKey(deviceId.getBytes(), random, pin.getBytes(), dao.getInfo(userId, appId, "_ALGO_VERSION"));

            byte hashValue[];

            // For "CLEAR_DATA" the challenge is hashed together with the certificate; any other
            // data type is taken as an already computed hash and signed as is.
            if ("CLEAR_DATA".equalsIgnoreCase(challengePinData.getDataType())) {
                hashValue = DigestUtil.digest(cert, challenge);
            }
            else {
                hashValue = challenge;
            }

            signArr = CryptoUtil.sign(signParam, signKey, hashValue);
            // The three parts of the sign result are each Base64-encoded without wrapping and
            // joined as part0;part1;part2.
            cliSignature = Base64.encodeToString(signArr[0], Base64.NO_WRAP) + ";" + Base64.encodeToString(signArr[1], Base64.NO_WRAP) + ";" + Base64.encodeToString(signArr[2], Base64.NO_WRAP);

            // The challenge's id becomes the sign job id sent to the server and handed back to the
            // caller on success.
            signJobId = challengePinData.getChalPinId();
        } catch (Exception e) {
            // Any failure while deriving, hashing or signing ends the flow with "0x12200000" and
            // the exception message; nothing is sent.
            e.printStackTrace();
            callback.onError("0x12200000", e.getMessage());
            return;
        }

        CossSignFinishRequest signFinishRequest = new CossSignFinishRequest();

        signFinishRequest.setAccessToken(dao.getInfo(userId, appId, "_TOKEN"));
        signFinishRequest.setClientSignature(cliSignature);
        signFinishRequest.setSignJobId(signJobId);

        // 提交签名
        ApiClient.sendRequest(context, "/mobile/v1/signfinish", signFinishRequest, CossSignFinishResponse.class, new ApiCallback<CossSignFinishResponse>() {
            @Override
            public void onSuccess(CossSignFinishResponse response) {
                int status = response.getStatus();

                // 签名成功
                if (status == 200) {
                    String signature = response.getData().getSignature();
                    // Passes back the PIN actually used so callers can keep one that was typed or
                    // decrypted during the flow.
                    callback.onSignSuccess(signature, cert, signJobId, pin); //签名，证书，签名任务ID
                }
                else {
                    callback.onError(String.valueOf(status), response.getMessage());
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    // 流程开始
    public void start() {
        // The constructor already reported the device id failure, so returning here avoids a
        // second error and any network call.
        if (deviceId == null) {
            return;
        }
        // 先去登录
        UserLoginTask loginTask = new UserLoginTask(context, userId, new LoginCallback() {
            @Override
            public void onLoginError(String errorCode, String errorMsg) {
                callback.onLoginError(errorCode, errorMsg);
            }

            @Override
            public void onLoginSuccess(boolean certStateChanged, String accessToken) {
                // Reported before the challenge request, so callers have the flag set before any
                // later error or success.
                callback.onCertStateChanged(certStateChanged);
                // 登录成功后, 获取签名挑战
                requestChallengePin(accessToken);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });

        loginTask.start();
    }
}
