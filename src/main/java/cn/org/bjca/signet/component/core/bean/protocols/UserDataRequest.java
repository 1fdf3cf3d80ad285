/*
 * One request type for three per-user calls; each call sets appId, msspId and only its own item
 * field, leaving the other two null. For example, a document info call sets docuId alone.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * 用户的一项数据: m2/enterprisesealimage (imageId), m2/docuinfo (docuId), m2/setsignimage (signImage, Base64 PNG)
 */
public class UserDataRequest {
    private String appId;
    private String msspId;
    private String imageId;
    private String docuId;
    private String signImage;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMsspId(String msspId) {
        this.msspId = msspId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setDocuId(String docuId) {
        this.docuId = docuId;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }
}
