/*
 * Challenge data returned before a certificate update, holding the hash to sign together with the
 * algorithm, format and parameter settings needed to sign it. It has getters only and arrives as
 * the data of AuthenticationResponse.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 证书更新前的身份认证: 以当前密钥签署 waitSignJobHash (Base64)
 */
public class AuthenticationData {
    private String algoPolicy;
    private String signType;
    private String waitSignJobHash;
    private String signParame;
    private String dataType;
    private String signJobId;

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getWaitSignJobHash() {
        return waitSignJobHash;
    }

    public String getSignParame() {
        return signParame;
    }

    public String getDataType() {
        return dataType;
    }

    public String getSignJobId() {
        return signJobId;
    }
}
