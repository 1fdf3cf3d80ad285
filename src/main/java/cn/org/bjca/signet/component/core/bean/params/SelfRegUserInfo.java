/*
 * Write-only self-registration data, nested in SelfRegRequest as userInfo; with only setters, its
 * fields are read solely when the request is serialized.
 */
package cn.org.bjca.signet.component.core.bean.params;

public class SelfRegUserInfo {
    private String name;
    /**
     * Unlike UserInfoBean, this bean also carries the mobile number; it stays null until set.
     */
    private String mobile;
    private String idCardType;
    private String idCard;
    private String idCardPositivePicture;
    private String idCardNegtivePicture;

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setIdCardPositivePicture(String idCardPositivePicture) {
        this.idCardPositivePicture = idCardPositivePicture;
    }

    public void setIdCardNegtivePicture(String idCardNegtivePicture) {
        this.idCardNegtivePicture = idCardNegtivePicture;
    }
}
