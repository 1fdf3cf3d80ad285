/*
 * Sign-init request naming a job; image can carry a handwritten sign image with it.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossSignInitRequest extends CossRequestBase {
    private String signJobId;
    private String image;

    public void setSignJobId(String signJobId) {
        this.signJobId = signJobId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
