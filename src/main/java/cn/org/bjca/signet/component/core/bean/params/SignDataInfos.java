/*
 * One signed job inside SignDataResult, with setters so that result-building code can fill the
 * business id, the job id and the signature.
 */
package cn.org.bjca.signet.component.core.bean.params;

/**
 * 一个签名任务的签名 (Base64 DER)
 */
public class SignDataInfos {
    private String businessId;
    /**
     * Holds the signature text for one job; signDataJobID beside it lets a caller tell which job
     * each entry belongs to in a result with several jobs.
     */
    private String signature;
    private String signDataJobID;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignDataJobID() {
        return signDataJobID;
    }

    public void setSignDataJobID(String signDataJobID) {
        this.signDataJobID = signDataJobID;
    }
}
