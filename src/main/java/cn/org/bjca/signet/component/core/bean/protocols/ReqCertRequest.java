/*
 * Built by CertRequest: sendOtp sets only appId and requestNo, while submitAfterLiveCheck also
 * sets otp, deviceId and the derived public key.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2/sendotp (appId, requestNo) 与 m2/reqcert: 凭短信验证码为公钥 (SM2, 04||x||y, Base64) 签发证书
 */
public class ReqCertRequest {
    private String appId;
    private String requestNo;
    private String otp;
    private String deviceId;
    /**
     * Comes from CryptoUtil.deriveClientSecret, encoded as Base64 without line wrapping.
     */
    private String publicKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRequestNo(String requestNo) {
        this.requestNo = requestNo;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
