/*
 * Result that CertRequest.saveCert returns for every request code other than 1104 and 1105, with
 * msspID, mobile and name taken from the m2/reqcert reply. Any field the reply left out stays
 * null.
 */
package cn.org.bjca.signet.component.core.bean.results;

public class RegisterResult extends SignetBaseResult {
    private String msspID;
    private String userMobile;
    private String userName;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public void setUserMobile(String userMobile) {
        this.userMobile = userMobile;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
