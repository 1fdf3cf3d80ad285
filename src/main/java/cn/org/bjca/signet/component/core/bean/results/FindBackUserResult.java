/*
 * Result that CertRequest.saveCert returns for request codes 1104 and 1105, carrying only the
 * msspId.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class FindBackUserResult extends SignetBaseResult {
    private String msspID;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }
}
