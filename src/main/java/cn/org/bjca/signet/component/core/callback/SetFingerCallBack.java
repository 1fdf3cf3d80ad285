/*
 * Checks a fingerprint-setting request while the callback is being built and settles the cases it
 * can settle locally by reporting at once. The base constructor first resets
 * CallStateFlags.resultReturned to false. Each immediate report here sets it back to true and goes
 * through onFailureResult or onSuccessResult. Both of those clear CallStateFlags.operating and
 * forward to the subclass's onSetFingerResult. A disable request is carried out inside the
 * constructor. Any other request with a local certificate returns silently, leaving getBundle to
 * supply the msspID, pin and request code 1302 to the activity that the base class's jump starts.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.component.core.util.CertUtil;
import cn.org.bjca.signet.component.core.util.DeviceUtil;
import cn.org.bjca.signet.component.core.util.FingerUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public abstract class SetFingerCallBack extends SignetBaseCallBack {

    private String msspID;
    private String pin;

    private SetFingerCallBack(Context context) {
        super(context);
    }

    /**
     * 设置指纹CallBack
     *
     * @param context 上下文对象
     * @param msspID  msspID
     * @param type    设置指纹操作类型
     */
    public SetFingerCallBack(Context context, String msspID, SetFingerOperType type) {
        // super runs the base configuration check, which can throw a RuntimeException before any
        // field here is set, and it resets the shared result flags.
        super(context);
        this.msspID = msspID;
        // An empty or null msspID is reported as a parameter failure, and no device or fingerprint
        // checks run.
        if (TextUtils.isEmpty(msspID)) {
            paramsExceptionCallBack();
        } else {
            if (DeviceUtil.isFingerprintSupported(context)) {
                FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                // Past this point the device supports fingerprint, so the system service is
                // expected to be available; the enrolled check separates "no fingerprints"
                // (0x14200007) from "not supported" (0x14200004).
                if (manager.hasEnrolledFingerprints()) {
                    //有指纹
                    if (type == SetFingerOperType.DISABLE_FINGER) {
                        //关闭指纹
                        CallStateFlags.resultReturned = true;
                        // The disable path never checks for a local certificate; it works only on
                        // the values stored under this msspID.
                        SignetBaseResult result = new SignetBaseResult();
                        CertStore certStore = CertStore.getInstance(context);
                        try {
                            // Stored IV and encrypted result are blanked before the key is
                            // cleared. If either setValue throws, clearFingerKey is skipped.
                            certStore.setValue(msspID, "_FINGER_IV", "");
                            certStore.setValue(msspID, "_FINGER_ENC_RESULT", "");
                            // APP_ID is the same preference the base constructor checks and fills
                            // from signet_config.json when it is empty.
                            String appID = PrefUtil.getString(context, "APP_ID");
                            FingerUtil.clearFingerKey(msspID, appID);
                            result.setErrCode("0x00000000");
                            result.setErrMsg("成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while blanking or clearing is turned into code
                            // 0x12200000 with the exception message, yet it is still delivered
                            // through onSuccessResult below, so receivers must read errCode rather
                            // than rely on which callback fired.
                            result.setErrCode("0x12200000");
                            result.setErrMsg(e.getMessage());
                        }
                        onSuccessResult(result);
                    } else {
                        // With a certificate present, no result is reported here and
                        // resultReturned stays false from the base constructor; the operation is
                        // expected to continue through jump.
                        if (CertUtil.hasLocalCert(context, msspID)) {
                            return;
                        }

                        noCertCallBack();
                    }
                } else {
                    // Fingerprint hardware is present but nothing is enrolled, so this is reported
                    // as a failure rather than proceeding.
                    CallStateFlags.resultReturned = true;
                    SignetBaseResult result = new SignetBaseResult();
                    result.setErrCode("0x14200007");
                    result.setErrMsg("设备内无指纹");
                    onFailureResult(result);
                }
            } else {
                CallStateFlags.resultReturned = true;
                SignetBaseResult result = new SignetBaseResult();
                result.setErrCode("0x14200004");
                result.setErrMsg("设备不支持指纹");
                onFailureResult(result);
            }
        }
    }

    /**
     * 设置指纹Callback
     */
    public SetFingerCallBack(Context context, String msspID, SetFingerOperType type, String pin) {
        // Works the same way as the constructor without a PIN, but an empty PIN also counts as a
        // parameter failure, even for a disable request that never uses the PIN.
        super(context);
        this.msspID = msspID;
        this.pin = pin;
        if (!TextUtils.isEmpty(msspID) && !TextUtils.isEmpty(pin)) {
            if (DeviceUtil.isFingerprintSupported(context)) {
                FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (manager.hasEnrolledFingerprints()) {
                    //有指纹
                    if (type == SetFingerOperType.DISABLE_FINGER) {
                        //关闭指纹
                        CallStateFlags.resultReturned = true;
                        SignetBaseResult result = new SignetBaseResult();
                        CertStore certStore = CertStore.getInstance(context);
                        try {
                            certStore.setValue(msspID, "_FINGER_IV", "");
                            certStore.setValue(msspID, "_FINGER_ENC_RESULT", "");
                            String appID = PrefUtil.getString(context, "APP_ID");
                            FingerUtil.clearFingerKey(msspID, appID);
                            result.setErrCode("0x00000000");
                            result.setErrMsg("成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.setErrCode("0x12200000");
                            result.setErrMsg(e.getMessage());
                        }
                        onSuccessResult(result);
                    } else {
                        if (CertUtil.hasLocalCert(context, msspID)) {
                            return;
                        }

                        noCertCallBack();
                    }
                } else {
                    CallStateFlags.resultReturned = true;
                    SignetBaseResult result = new SignetBaseResult();
                    result.setErrCode("0x14200007");
                    result.setErrMsg("设备内无指纹");
                    onFailureResult(result);
                }
            } else {
                CallStateFlags.resultReturned = true;
                SignetBaseResult result = new SignetBaseResult();
                result.setErrCode("0x14200004");
                result.setErrMsg("设备不支持指纹");
                onFailureResult(result);
            }
        } else {
            // Either missing value leads here before the device is queried.
            paramsExceptionCallBack();
        }
    }

    @Override
    public final Bundle getBundle() {
        // The operation type is not stored, so the bundle carries the same request code 1302 for
        // every type; pin is null when the constructor without a PIN was used.
        Bundle bundle = new Bundle();
        bundle.putString("MSSP_ID", msspID);
        bundle.putString("PIN", pin);
        bundle.putInt("REQ_CODE", 1302);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult result) {
        // Failure and success share this reset-then-forward path, so operating is cleared before
        // the subclass sees the result.
        CallStateFlags.operating = false;
        onSetFingerResult(result);
    }

    @Override
    public void onSuccessResult(SignetBaseResult result) {
        CallStateFlags.operating = false;
        onSetFingerResult(result);
    }

    public abstract void onSetFingerResult(SignetBaseResult result);
}
