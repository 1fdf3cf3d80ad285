/*
 * Request whose JSON adds an image string to CossRequestBase's fields.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class UpdateUserSealRequest extends CossRequestBase {
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
