/*
 * Signs one server job with a key derived from the PIN, and provides the shared steps used by the
 * batch, PIN-check and login paths. start fetches the job from m2/signinit, withPin supplies the
 * PIN, and sign calls signFinish. signFinish derives the private key, signs the job data and posts
 * the signature to m2/signfinish. GeneralTask and SignJobListTask also call the static helpers
 * jobRequest, signDataInfo, withPin and signFinish. The result type depends on requestCode.
 */
package cn.org.bjca.signet.component.core.logic;

import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;
import cn.org.bjca.signet.component.core.bean.protocols.SignFinishResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignInitResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SignJobRequest;
import cn.org.bjca.signet.component.core.bean.results.LoginResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataPinResult;
import cn.org.bjca.signet.component.core.bean.results.SignDataResult;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;
import cn.org.bjca.signet.coss.impl.utils.DigestUtil;

import java.util.Collections;

/**
 * 签名 (1201, 1203), 登录 (1204, 1205) 与以 PIN 码签署签名任务 (1206): 取签名任务的待签数据, 以本地私钥
 * (由保存的随机数、设备标识与 PIN 码派生) 作 SM2 签名, 服务端以证书验证签名后完成任务.
 * PIN 码错误时派生出的是另一把私钥, 服务端验证不通过.
 */
public class SignTask {

    private final SignetCoreApiActivity activity;
    private final int requestCode;
    private final String msspId;
    private final String signId;
    /**
     * Null or empty means the user is asked for the PIN before signing.
     */
    private final String pin;

    public SignTask(SignetCoreApiActivity activity, int requestCode, String msspId, String signId, String pin) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.msspId = msspId;
        this.signId = signId;
        this.pin = pin;
    }

    /**
     * 签名任务 signId 的请求 (m2/signinit 与 m2/signfinish)
     */
    static SignJobRequest jobRequest(SignetCoreApiActivity activity, String msspId, String signId) {
        SignJobRequest request = new SignJobRequest();
        // APP_ID is read again on every call rather than cached.
        request.setAppId(PrefUtil.getValue(activity, "APP_ID"));
        request.setMsspId(msspId);
        request.setSignId(signId);
        return request;
    }

    /**
     * 任务 signId 签署完成后的结果条目
     */
    static SignDataInfos signDataInfo(SignInitResponse job, SignFinishResponse response, String signId) {
        SignDataInfos signDataInfos = new SignDataInfos();
        // businessId comes from the init reply and the signature from the finish reply, so both
        // replies must belong to the same job.
        signDataInfos.setBusinessId(job.getBusinessId());
        signDataInfos.setSignature(response.getSignature());
        signDataInfos.setSignDataJobID(signId);
        return signDataInfos;
    }

    public void start() {
        activity.showLoading();
        HttpClient.sendRequest(activity, "m2/signinit", jobRequest(activity, msspId, signId), SignInitResponse.class,
                new TaskResponseListener<SignInitResponse>(activity) {
                    @Override
                    void onResponse(SignInitResponse job) {
                        withPin(activity, pin, input -> sign(job, input));
                    }
                });
    }

    /**
     * Single-method callback, so callers pass a lambda that continues with the PIN whether it was
     * given or typed.
     */
    interface PinReady {
        void onPin(String pin);
    }

    /**
     * 调用方已给 PIN 码时直接用, 否则由用户输入 (取消时结束请求)
     */
    static void withPin(final SignetCoreApiActivity activity, String pin, final PinReady ready) {
        // TextUtils.isEmpty treats null and "" alike, so either opens the dialog; a given PIN
        // calls ready directly on the caller's stack.
        if (!TextUtils.isEmpty(pin)) {
            ready.onPin(pin);
            return;
        }
        // The loading view is hidden so the dialog can be used and is shown again once a PIN is
        // entered; cancelling ends the request with the user-cancel code instead of calling ready.
        activity.hideLoading();
        DialogUtil2.showPinDialog(activity, new DialogUtil2.InputCallback() {
            @Override
            public void onCancel() {
                activity.finishWithFailure("0x11000001", "用户取消操作");
            }

            @Override
            public void onInput(String input) {
                activity.showLoading();
                ready.onPin(input);
            }
        });
    }

    private static String base64(byte[] data) {
        // NO_WRAP keeps each part free of line breaks, so the ';'-joined signature stays on one
        // line.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 以 PIN 码派生的私钥签名任务的待签数据, 签名 ("r;s;公钥", 各为 Base64) 随 request 提交 (m2/signfinish)
     */
    static void signFinish(SignetCoreApiActivity activity, String msspId, SignJobRequest request, SignInitResponse job,
                           String pin, TaskResponseListener<SignFinishResponse> listener) {
        try {
            CertStore certStore = CertStore.getInstance(activity);
            // The key depends on the exact bytes of the device id, the stored _SM2_SIGN_RANDOM and
            // the PIN (getBytes uses the platform default charset). Any different input yields
            // another key, and the server rejects its signature.
            byte[] key = CryptoUtil.deriveKey(DeviceUtils.getDeviceId(activity).getBytes(),
                    Base64.decode(certStore.getValue(msspId, "_SM2_SIGN_RANDOM"), Base64.NO_WRAP), pin.getBytes(), "2");
            // The job's decoded signParam is passed along with the key, and what gets signed is a
            // digest over the stored _SM2_SIGN_CERT and the decoded job data, not the raw data.
            byte[][] signature = CryptoUtil.sign(Base64.decode(job.getSignParam(), Base64.NO_WRAP), key,
                    DigestUtil.digest(certStore.getValue(msspId, "_SM2_SIGN_CERT"), Base64.decode(job.getData(), Base64.NO_WRAP)));
            // The three arrays are joined in order 0, 1, 2 with ';', giving the r;s;public-key
            // layout.
            request.setSignature(base64(signature[0]) + ";" + base64(signature[1]) + ";" + base64(signature[2]));
        } catch (Exception e) {
            // Any exception above, such as a missing stored value or bad Base64, ends the request
            // here, and the return skips sending m2/signfinish.
            activity.finishWithFailure("0x12200000", e.getMessage());
            return;
        }
        HttpClient.sendRequest(activity, "m2/signfinish", request, SignFinishResponse.class, listener);
    }

    private void sign(final SignInitResponse job, String pin) {
        // Read before the finish request is sent and captured for the result.
        final String cert = CertStore.getInstance(activity).getValue(msspId, "_SM2_SIGN_CERT");
        signFinish(activity, msspId, jobRequest(activity, msspId, signId), job, pin,
                new TaskResponseListener<SignFinishResponse>(activity) {
                    @Override
                    void onResponse(SignFinishResponse response) {
                        // 各回调取不同的结果类型: 登录 LoginResult, 签名 SignDataPinResult (带回所用的 PIN 码)
                        SignDataResult result = requestCode == 1204 || requestCode == 1205 ? new LoginResult() : new SignDataPinResult();
                        if (result instanceof SignDataPinResult) ((SignDataPinResult) result).setPin(pin);
                        result.setCert(cert);
                        // A one-element list, so single and batch signing return the same
                        // SignDataResult shape.
                        result.setSignDataInfos(Collections.singletonList(signDataInfo(job, response, signId)));
                        activity.finishWithSuccess(result);
                    }
                });
    }
}
