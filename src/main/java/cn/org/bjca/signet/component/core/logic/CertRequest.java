/*
 * Drives certificate issuance for an activation code or for identity-based recovery, holding the
 * state the steps share. Begin with requestCert, or with start, whose recovery page then calls
 * requestCertByIdentity; both go through apply, which stores requestNo and needLiveCheck from
 * m2/certapply and shows the activation page. The page then calls submitOtp, and sendOtp resends
 * the code; submitOtp either hands off to a live check or goes straight to submitAfterLiveCheck.
 * That step derives a key from fresh random bytes, the device id and the PIN, sends the public
 * part to m2/reqcert, and saveCert stores the reply with the random bytes and finishes.
 */
package cn.org.bjca.signet.component.core.logic;

import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.ActiveCodeBean;
import cn.org.bjca.signet.component.core.bean.protocols.CertApplyRequest;
import cn.org.bjca.signet.component.core.bean.protocols.CertApplyResponse;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigResponse;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.ReqCertRequest;
import cn.org.bjca.signet.component.core.bean.protocols.ReqCertResponse;
import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.JsonUtil2;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;

/**
 * 证书申请: 以激活码 (注册) 或身份信息 (找回; 1105 先展示找回页面) 找到用户, 服务端向其手机发送短信验证码;
 * 激活页面收验证码 (调用方未给 PIN 码时同页设置 PIN 码); 再以随机数、设备标识与 PIN 码派生 SM2 私钥
 * (K = random xor H(设备标识) xor H(PIN)), 服务端为其公钥签发证书. 证书与随机数保存在本地, 私钥不保存.
 */
public class CertRequest {

    private final SignetCoreApiActivity activity;
    private final int requestCode;
    private final String appId;
    /**
     * Not final: submitOtp can replace it with the PIN from the page, and submitAfterLiveCheck
     * reads it, so it must be non-null by then.
     */
    private String pin;
    /**
     * Set only by apply from the m2/certapply reply; sendOtp, submitOtp and submitAfterLiveCheck
     * all read it, so before that reply it is null.
     */
    private String requestNo;
    /**
     * False until apply's reply sets it; submitOtp uses it to decide whether a live check comes
     * first.
     */
    private boolean needLiveCheck;

    public CertRequest(SignetCoreApiActivity activity, int requestCode, String pin) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.pin = pin;
        // Read once at construction, so a later change to the stored APP_ID does not reach this
        // instance.
        this.appId = PrefUtil.getValue(activity, "APP_ID");
    }

    /**
     * @param authData 激活码, 或 {"version":"2.0","operType":"ActiveUser","data":"<激活码>"}
     */
    public void requestCert(String authData) {
        // Parses the JSON wrapper form; a null result or empty data makes the next line fall back
        // to the raw text.
        ActiveCodeBean activeCode = JsonUtil2.fromJson(authData, ActiveCodeBean.class);
        CertApplyRequest request = new CertApplyRequest();
        // Example: a wrapper whose data is ABC sends ABC; a bare code ABC is sent unchanged; a
        // wrapper whose data is empty sends the whole JSON text.
        request.setAuthCode(activeCode == null || TextUtils.isEmpty(activeCode.getData()) ? authData : activeCode.getData());
        apply(request);
    }

    /**
     * @param enterOrg 企业证照号, 个人用户为 null
     */
    public void requestCertByIdentity(String name, String idCard, String cardType, String enterOrg) {
        // Only identity fields are set here; authCode stays null on this path.
        CertApplyRequest request = new CertApplyRequest();
        request.setName(name);
        request.setIdCard(idCard);
        request.setIdCardType(cardType);
        request.setEnterOrg(enterOrg);
        apply(request);
    }

    /**
     * 取应用配置 (可选的证件类型) 并展示找回页面, 页面提交后 requestCertByIdentity
     */
    public void start() {
        activity.showLoading();
        GetAppConfigRequest request = new GetAppConfigRequest();
        request.setAppId(appId);
        HttpClient.sendRequest(activity, "m2/getappconfig", request, GetAppConfigResponse.class,
                new TaskResponseListener<GetAppConfigResponse>(activity) {
                    @Override
                    void onResponse(GetAppConfigResponse response) {
                        // Loading is hidden before the page opens; submitting the page leads to
                        // requestCertByIdentity, whose apply shows loading again.
                        activity.hideLoading();
                        // The config arrives as raw JSON text and is passed on without parsing.
                        activity.showFindBack(response.getAppConfig());
                    }
                });
    }

    private void apply(CertApplyRequest request) {
        // Loading is shown here as well, so both entry paths get it even when requestCert is
        // called directly.
        activity.showLoading();
        // appId is added here so that both request shapes carry it.
        request.setAppId(appId);
        HttpClient.sendRequest(activity, "m2/certapply", request, CertApplyResponse.class,
                new TaskResponseListener<CertApplyResponse>(activity) {
                    @Override
                    void onResponse(CertApplyResponse response) {
                        // Kept for the later OTP steps; calling apply a second time overwrites
                        // both values.
                        requestNo = response.getRequestNo();
                        needLiveCheck = response.isNeedLiveCheck();
                        activity.hideLoading();
                        // 调用方已给 PIN 码时页面只收验证码, 否则同页设置 PIN 码
                        activity.showActivate(!TextUtils.isEmpty(pin), response.getMobile());
                    }
                });
    }

    /**
     * 重发短信验证码
     */
    public void sendOtp() {
        // Reuses ReqCertRequest with only appId and requestNo set; before apply's reply arrives,
        // requestNo is null.
        ReqCertRequest request = new ReqCertRequest();
        request.setAppId(appId);
        request.setRequestNo(requestNo);
        HttpClient.sendRequest(activity, "m2/sendotp", request, MsspResponseBase.class,
                new TaskResponseListener<MsspResponseBase>(activity) {
                    // No loading was shown for the resend, so a successful reply needs no action
                    // here.
                    @Override
                    void onResponse(MsspResponseBase response) {
                    }
                });
    }

    /**
     * 服务端要求活体检测时先做检测, 通过后 submitAfterLiveCheck
     *
     * @param pin 页面设置的 PIN 码; 为 null 时用调用方给的
     */
    public void submitOtp(String otp, String pin) {
        // A null pin keeps the one given to the constructor; a non-null one replaces it, even when
        // it is empty.
        if (pin != null) {
            this.pin = pin;
        }
        // When a live check is needed, the OTP is handed over and this method returns without
        // showing loading; submitAfterLiveCheck is expected to follow with the same otp.
        if (needLiveCheck) {
            activity.startLiveCheck(requestNo, otp);
            return;
        }
        // Loading is shown only on the direct path; the live check path reaches
        // submitAfterLiveCheck without this call.
        activity.showLoading();
        submitAfterLiveCheck(otp);
    }

    /**
     * 以验证码申请证书 (有活体检测时在其通过后)
     */
    public void submitAfterLiveCheck(String otp) {
        // Fresh 32 random bytes on every attempt; the same array is captured for saveCert, so the
        // stored random matches the key whose public part was sent.
        final byte[] random = CryptoUtil.randomBytes(32);
        ReqCertRequest request = new ReqCertRequest();
        try {
            String deviceId = DeviceUtils.getDeviceId(activity);
            // Both byte conversions use the platform default charset, so the same device id and
            // PIN must encode the same way whenever the key is derived again; pin must be non-null
            // here.
            byte[] key = CryptoUtil.deriveKey(deviceId.getBytes(), random, pin.getBytes(), "2");
            request.setDeviceId(deviceId);
            // Only the public part leaves the device; the derived key stays a local variable and
            // is never stored by this class.
            request.setPublicKey(Base64.encodeToString(CryptoUtil.deriveClientSecret(key), Base64.NO_WRAP));
        } catch (ConfigLoadException e) {
            activity.finishWithFailure("0x12200000", e.getMessage());
            return;
        }
        // The common fields are set after the key step, so a failure above sends nothing.
        request.setAppId(appId);
        request.setRequestNo(requestNo);
        request.setOtp(otp);
        HttpClient.sendRequest(activity, "m2/reqcert", request, ReqCertResponse.class,
                new TaskResponseListener<ReqCertResponse>(activity) {
                    @Override
                    void onResponse(ReqCertResponse response) {
                        // random is passed along here because nothing has stored it until now.
                        saveCert(response, random);
                    }
                });
    }

    private void saveCert(ReqCertResponse response, byte[] random) {
        // Every value below is keyed by msspId plus a suffix, so a second issuance for the same
        // user writes to the same keys.
        String msspId = response.getMsspId();
        CertStore certStore = CertStore.getInstance(activity);
        certStore.setValue(msspId, "_USER_NAME", response.getUserName());
        certStore.setValue(msspId, "_USER_MOBILE", response.getMobile());
        certStore.setValue(msspId, "_SM2_SIGN_CERT", response.getSignCert());
        // Stored as Base64 without wrapping; together with the device id and PIN it allows the key
        // to be derived again, since the key itself is not saved.
        certStore.setValue(msspId, "_SM2_SIGN_RANDOM", Base64.encodeToString(random, Base64.NO_WRAP));
        // 找回 (1104, 1105) 的回调取 FindBackUserResult, 注册 (含自助激活的找回分支) 的取 RegisterResult
        if (requestCode == 1104 || requestCode == 1105) {
            // Recovery callers get only the msspId.
            FindBackUserResult result = new FindBackUserResult();
            result.setMsspID(msspId);
            activity.finishWithSuccess(result);
        } else {
            // Any other request code, self-activation included, gets the id, mobile and name.
            RegisterResult result = new RegisterResult();
            result.setMsspID(msspId);
            result.setUserMobile(response.getMobile());
            result.setUserName(response.getUserName());
            activity.finishWithSuccess(result);
        }
    }
}
