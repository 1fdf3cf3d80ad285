/*
 * Registration reply data: an access token of the kind CossRequestBase carries, the policy JSON,
 * and the user's msspId, mobile and name.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class RegWithAuthCodeData {
    private String accessToken;
    private String policy;
    private String msspId;
    private String mobile;
    private String name;

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * CossAppPolicy 的 JSON 串
     */
    public String getPolicy() {
        return policy;
    }

    public String getMsspId() {
        return msspId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }
}
