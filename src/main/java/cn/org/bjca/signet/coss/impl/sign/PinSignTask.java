/*
 * Changes the user's PIN on the device. A challenge flow checks the old PIN and signs, and on
 * success the stored SM2 signing random is derived again from the PIN the flow hands back, then
 * bound to the device id and the new PIN. The constructor shows the loading state and reads the
 * app id, the database handle and the device id. start() then gives a PinCallback to
 * ChallengePinFlow, whose callbacks drive the activity's loading, error and result calls.
 * isTemporary is shared state: onCertStateChanged writes it, and error and result reporting read
 * it, so it holds whatever the flow reported before those calls.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.util.Base64;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.callback.PinCallback;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.DigestUtil;

public class PinSignTask {
    private SignetCossApiActivity activity;
    private String msspId, oldPin, newPin, appId, imei;
    private CoreDataBaseDao dao;
    private boolean isTemporary = false;

    public PinSignTask(SignetCossApiActivity activity, String msspId, String oldPin, String newPin) {
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);
        try {
            imei = DeviceInfoUtil.getDeviceId(activity);
        } catch (PkiException e) {
            e.printStackTrace();
            // The error goes back to the activity from inside the constructor, but the object is
            // still built, with imei left null.
            activity.returnError("0x12200000", e.getMessage());
            return;
        }
    }

    public void start() {
        new ChallengePinFlow(activity, msspId, oldPin, new PinCallback() {
            @Override
            public void onPinInput() {
                activity.showLoading();
            }

            @Override
            public void onError(String errCode, String errMsg) {
                // For error code 89005010 the message gets the prefix 原 before it is passed on
                // together with the current certificate state.
                if ("89005010".equals(errCode)
                        || "89005010".equals(errCode)) {
                    errMsg = "原" + errMsg;
                }
                activity.returnErrorWithCertState(errCode, errMsg, isTemporary);
            }

            @Override
            public void onSignSuccess(String signature, String cert, String signJobId, String pin) {
                // Both values are read from the row for this msspId and appId. The random is
                // stored as Base64 without line wraps and is decoded to raw bytes here.
                String algoVersion = dao.getInfo(msspId, appId, "_ALGO_VERSION");
                byte[] random = Base64.decode(dao.getInfo(msspId, appId, "_SM2_SIGN_RANDOM"), Base64.NO_WRAP);
                try {
                    byte[] deviceId = imei.getBytes();
                    byte[] newPinBytes = newPin.getBytes();
                    // The key comes from the device id, the decoded random and the PIN the flow
                    // returned, under the stored algorithm version.
                    byte[] signKey = CryptoUtil.deriveKey(deviceId, random, pin.getBytes(), algoVersion);
                    byte[] deviceIdHash;
                    byte[] pinHash;
                    // Version "1" always hashes with hashV1. Version "2" uses hashV2, except when
                    // the derived key is exactly 20 bytes, where it uses hashV1. Any other version
                    // throws, and the catch turns that into an 0x12200000 error before any stored
                    // value has changed.
                    if ("1".equals(algoVersion)) {
                        deviceIdHash = DigestUtil.hashV1(deviceId);
                        pinHash = DigestUtil.hashV1(newPinBytes);
                    } else {
                        if (!"2".equals(algoVersion)) {
                            throw new CossException("算法版本不合法:" + algoVersion);
                        }
                        if (signKey.length != 20) {
                            deviceIdHash = DigestUtil.hashV2(deviceId);
                            pinHash = DigestUtil.hashV2(newPinBytes);
                        } else {
                            deviceIdHash = DigestUtil.hashV1(deviceId);
                            pinHash = DigestUtil.hashV1(newPinBytes);
                        }
                    }
                    // Bind the stored signing random to the device id and the new PIN
                    byte[] newRandom = CryptoUtil.xor(CryptoUtil.xor(signKey, deviceIdHash), pinHash);
                    // The new value replaces the stored random in the same Base64 form it was read
                    // in, so the next derivation with the new PIN decodes it the same way.
                    dao.updateInfo(msspId, appId, "_SM2_SIGN_RANDOM", Base64.encodeToString(newRandom, Base64.NO_WRAP));
                    // A version "1" record moves to "2" only after its random has been rewritten.
                    // Later changes then take the version-2 branch, which still picks hashV1 when
                    // the key is 20 bytes.
                    if ("1".equals(algoVersion)) {
                        dao.updateInfo(msspId, appId, "_ALGO_VERSION", "2");
                    }
                    // The fingerprint fields are set to empty strings once the new random is
                    // stored.
                    dao.updateInfo(msspId, appId, "_FINGER_ENC_RESULT", "");
                    dao.updateInfo(msspId, appId, "_FINGER_IV", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.returnErrorWithCertState("0x12200000", e.getMessage(), isTemporary);
                    return;
                }
                CossModifyPinResult result = new CossModifyPinResult();
                result.setErrCode("0x00000000");
                result.setErrMsg("成功");
                // The result carries 0x82400001 as its cert state only when the flow reported a
                // temporary certificate. The new PIN is returned to the caller.
                if (isTemporary)
                    result.setCertState("0x82400001");
                result.setPin(newPin);
                activity.returnResult(result);
            }

            @Override
            public void onCertStateChanged(boolean isTemporary) {
                // Qualified with the outer class because the parameter shadows the field of the
                // same name.
                PinSignTask.this.isTemporary = isTemporary;
            }

            @Override
            public void onSignStart() {
                activity.showLoading();
            }

            @Override
            public void onLoginError(String errCode, String errMsg) {
                activity.returnLoginError(errCode, errMsg);
            }
        }).start();
    }
}
