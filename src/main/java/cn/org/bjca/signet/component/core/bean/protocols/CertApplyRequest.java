/*
 * Built by CertRequest in two shapes: requestCert sets only authCode, while requestCertByIdentity
 * sets name, idCard, idCardType and enterOrg. apply then adds appId to either shape, and any field
 * left unset stays null.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2/certapply: 以激活码, 或以姓名、证件号、证件类型 (企业用户另有企业证照号) 找到用户, 向其手机发送短信验证码
 */
public class CertApplyRequest {
    private String appId;
    private String authCode;
    private String name;
    private String idCard;
    private String idCardType;
    /**
     * Null for personal users, as passed in from requestCertByIdentity.
     */
    private String enterOrg;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }

    public void setEnterOrg(String enterOrg) {
        this.enterOrg = enterOrg;
    }
}
