/*
 * Result with a single flag, which reads false when it was never set.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class BioStatusResult extends SignetBaseResult {
    private boolean bioStatus;

    public boolean isBioStatus() {
        return bioStatus;
    }

    public void setBioStatus(boolean bioStatus) {
        this.bioStatus = bioStatus;
    }
}
