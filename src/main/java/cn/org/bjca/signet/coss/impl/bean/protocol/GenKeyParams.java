/*
 * Entry for one policy in collaborative key generation. The client sets id, clientSecret and
 * clientSign and reads back signParam, hash, cert and certStatus. The entries travel as a JSON
 * list inside CossGenKeyRequest.data and GenKeyData.data.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 协同生成密钥的单个证书策略参数, 请求与应答共用
 */
public class GenKeyParams {
    private String id;
    private String clientSecret;
    private String signParam;
    private String hash;
    private String clientSign;
    private String cert;
    private String certStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getSignParam() {
        return signParam;
    }

    public String getHash() {
        return hash;
    }

    public void setClientSign(String clientSign) {
        this.clientSign = clientSign;
    }

    public String getCert() {
        return cert;
    }

    public String getCertStatus() {
        return certStatus;
    }
}
