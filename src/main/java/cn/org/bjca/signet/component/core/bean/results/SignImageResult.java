/*
 * Result carrying the signature image source string; it is null until setSignImageSrc is called.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class SignImageResult extends SignetBaseResult {
    private String signImageSrc;

    public String getSignImageSrc() {
        return signImageSrc;
    }

    public void setSignImageSrc(String signImageSrc) {
        this.signImageSrc = signImageSrc;
    }
}
