/*
 * Returned by getBioIDStatus; bioStatus is true only when a fingerprint IV is stored.
 */
package cn.org.bjca.signet.coss.bean;

public class CossBioStatusResult extends CossResultBase {
    private boolean bioStatus;

    public boolean isBioStatus() {
        return bioStatus;
    }

    public void setBioStatus(boolean bioStatus) {
        this.bioStatus = bioStatus;
    }
}
