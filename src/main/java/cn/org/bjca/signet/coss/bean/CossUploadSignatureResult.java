/*
 * Result type for request code 11, where a handwritten seal is drawn and uploaded.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 设置手写签章结果, image 为上传的签章图片 (Base64)
 */
public class CossUploadSignatureResult extends CossResultBase {
    private String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
