/*
 * Sign-image request carrying the access token; setSignImgId picks which image is fetched.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * signImgId 为空时取用户的默认签章
 */
public class GetSignImageRequest extends CossRequestBase {
    private String signImgId;

    public void setSignImgId(String signImgId) {
        this.signImgId = signImgId;
    }
}
