/*
 * Login reply data filled from JSON, giving the access token and certificate status as strings.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class UserLoginData {
    private String accessToken;
    private String certStatus;

    public String getAccessToken() {
        return accessToken;
    }

    public String getCertStatus() {
        return certStatus;
    }
}
