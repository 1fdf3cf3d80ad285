/*
 * Signs one server challenge through ChallengePinFlow and returns the signature, certificate and
 * sign job id to the activity. When the launching intent's "reqCode" is 9, the result also carries
 * the PIN used, which may have been entered during the flow. Errors carry the cert-state flag that
 * login reported, while login failures go through the activity's separate login-error path.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.os.Bundle;

import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossSignResult;
import cn.org.bjca.signet.coss.impl.callback.PinCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;

public class SignFlow {

    /**
     * Set after login; read by both fillSignResult and the error callback.
     */
    private boolean certStateChanged = false;

    private SignetCossApiActivity activity;

    private String userId;
    private String pin;

    public SignFlow(SignetCossApiActivity activity, String userId, String pin) {
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
        this.pin = pin;
    }

    private void fillSignResult(CossSignResult signResult, String signature, String cert, String signId) {
        signResult.setErrCode("0x00000000");
        signResult.setErrMsg("\u6210\u529f");

        // The cert-state code is set only when login reported a change; otherwise it stays unset.
        if (certStateChanged) {
            signResult.setCertState("0x82400001");
        }

        signResult.setCert(cert);
        signResult.setSignature(signature);
        signResult.setSignId(signId);
    }

    private void deliverSignResult(String signature, String cert, String signId) {
        CossSignResult result;

        Bundle extras = activity.getIntent().getExtras();

        // getInt returns 0 when the key is absent, which selects the plain result without a PIN.
        int reqCode = extras.getInt("reqCode");

        if (reqCode == 9) {
            // The PIN result is still a CossSignResult, so fillSignResult fills it like the plain
            // one.
            CossSignPinResult pinResult = new CossSignPinResult();
            result = pinResult;

            pinResult.setPin(pin);
        }
        else {
            result = new CossSignResult();
        }

        fillSignResult(result, signature, cert, signId);

        activity.returnResult(result);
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
                activity.returnErrorWithCertState(errorCode, errorMsg, certStateChanged);
            }

            @Override
            public void onSignSuccess(String signature, String cert, String signId, String pin) {
                // Stored before deliverSignResult, which reads the field for the PIN result.
                SignFlow.this.pin = pin;
                deliverSignResult(signature, cert, signId);
            }

            @Override
            public void onCertStateChanged(boolean certStateChanged) {
                SignFlow.this.certStateChanged = certStateChanged;
            }

            @Override
            public void onPinInput() {
                activity.hideLoading();
            }

            @Override
            public void onLoginError(String errorCode, String errorMsg) {
                // Login errors carry no cert-state flag.
                activity.returnLoginError(errorCode, errorMsg);
            }
        });

        challengePinFlow.start();
    }
}
