/*
 * Carries one signed item from a sign-data result: a job id, the signature value, the certificate
 * and the caller's business id. ResultEntity holds a list of these in signDatas.
 */
package cn.org.bjca.signet.sdk;

import java.io.Serializable;

/**
 *@description  信息
 */
public class SignDataReturnInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private String signDataJobID;
    private String signature; //签名值
    private String cert;// 证书
    private String businessId; // 第三方业务Id

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public String getSignature() {
        return signature;
    }

    public String getCert() {
        return cert;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

}
