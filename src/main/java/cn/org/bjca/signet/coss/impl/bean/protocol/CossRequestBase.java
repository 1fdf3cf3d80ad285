/*
 * Base class for requests that carry the server access token.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossRequestBase {
    private String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
