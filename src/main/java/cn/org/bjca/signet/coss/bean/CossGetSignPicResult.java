/*
 * Result of fetching a sign image by ID; the API activity builds it for request code 10.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 签名图片 (Base64)
 */
public class CossGetSignPicResult extends CossResultBase {
    private String signPic;

    public String getSignPic() {
        return signPic;
    }

    public void setSignPic(String signPic) {
        this.signPic = signPic;
    }
}
