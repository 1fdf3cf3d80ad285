/*
 * Holds the outcome of a document signing call. It inherits the status, message and every other
 * shared result field from ResultEntity, and adds the document's address and status, the personal
 * signature image and where that signature was placed.
 */
package cn.org.bjca.signet.sdk;

/**
 *@description  文档签名返回实体类
 */
public class DocInfoResultEntity extends ResultEntity {
    /**
     * The four fields stay null until their setters run, and no getter supplies a default.
     */
    private String docuURL; // 文档地址
    private String docuStatus; // 文档状态
    private String persionSingImage; // 个人签字的图片
    private String location; // 个人签字位置

    public String getDocuURL() {
        return docuURL;
    }

    public String getDocuStatus() {
        return docuStatus;
    }

    public String getPersionSingImage() {
        return persionSingImage;
    }

    public String getLocation() {
        return location;
    }

    public void setDocuURL(String docuURL) {
        this.docuURL = docuURL;
    }

    public void setDocuStatus(String docuStatus) {
        this.docuStatus = docuStatus;
    }

    public void setPersionSingImage(String persionSingImage) {
        this.persionSingImage = persionSingImage;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
