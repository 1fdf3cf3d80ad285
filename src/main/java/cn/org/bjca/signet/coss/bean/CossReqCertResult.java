/*
 * Result type for certificate registration, request codes 1 and 2, carrying msspID and name beside
 * the inherited error fields.
 */
package cn.org.bjca.signet.coss.bean;

public class CossReqCertResult extends CossResultBase {
    private String msspID;
    private String name;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
