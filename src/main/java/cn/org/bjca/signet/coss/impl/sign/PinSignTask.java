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
    private String msspId, userId, pin, appId, imei;
    private CoreDataBaseDao dao;
    private boolean isTemporary = false;

    public PinSignTask(SignetCossApiActivity activity, String msspId, String userId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
        this.userId = userId;
        this.pin = pin;
        this.appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);
        try {
            imei = DeviceInfoUtil.getDeviceId(activity);
        } catch (PkiException e) {
            e.printStackTrace();
            activity.returnError("0x12200000", e.getMessage());
            return;
        }
    }

    public void start() {
        new ChallengePinFlow(activity, msspId, userId, new PinCallback() {
            @Override
            public void onPinInput() {
                activity.showLoading();
            }

            @Override
            public void onError(String errCode, String errMsg) {
                if ("89005010".equals(errCode)
                        || "89005010".equals(errCode)) {
                    errMsg = "原" + errMsg;
                }
                activity.returnErrorWithCertState(errCode, errMsg, isTemporary);
            }

            @Override
            public void onSignSuccess(String aspId, String accessToken, String signedOtp, String encPin) {
                String algoVersion = dao.getInfo(msspId, appId, "_ALGO_VERSION");
                String keyText = dao.getInfo(msspId, appId, "_SM2_SIGN_RANDOM");
                byte[] key = Base64.decode(keyText, Base64.NO_WRAP);
                try {
                    byte[] w = imei.getBytes();
                    byte[] otp = pin.getBytes();
                    byte[] random = CryptoUtil.deriveKey(w, key, encPin.getBytes(), algoVersion);
                    byte[] deviceIdHash;
                    byte[] pinHash;
                    if ("1".equals(algoVersion)) {
                        deviceIdHash = DigestUtil.hashV1(w);
                        pinHash = DigestUtil.hashV1(otp);
                    } else {
                        if (!"2".equals(algoVersion)) {
                            throw new CossException("算法版本不合法:" + algoVersion);
                        }
                        if (random.length != 20) {
                            deviceIdHash = DigestUtil.hashV2(w);
                            pinHash = DigestUtil.hashV2(otp);
                        } else {
                            deviceIdHash = DigestUtil.hashV1(w);
                            pinHash = DigestUtil.hashV1(otp);
                        }
                    }
                    // Bind the stored signing random to the device id and the new PIN
                    byte[] newKey = CryptoUtil.xor(CryptoUtil.xor(random, deviceIdHash), pinHash);
                    dao.updateInfo(msspId, appId, "_SM2_SIGN_RANDOM", Base64.encodeToString(newKey, Base64.NO_WRAP));
                    if ("1".equals(algoVersion)) {
                        dao.updateInfo(msspId, appId, "_ALGO_VERSION", "2");
                    }
                    dao.updateInfo(msspId, appId, "_FINGER_ENC_RESULT", "");
                    dao.updateInfo(msspId, appId, "_FINGER_IV", "");
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.returnErrorWithCertState("0x12200000", e.getMessage(), isTemporary);
                    return;
                }
                CossModifyPinResult cmpr = new CossModifyPinResult();
                cmpr.setErrCode("0x00000000");
                cmpr.setErrMsg("成功");
                if (isTemporary)
                    cmpr.setCertState("0x82400001");
                cmpr.setPin(pin);
                activity.returnResult(cmpr);
            }

            @Override
            public void onCertStateChanged(boolean isTemporary) {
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
