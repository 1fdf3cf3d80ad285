/*
 * Shared reply for the sign init and PIN challenge calls; only the PIN challenge fills signId, so
 * it is null after a plain sign init.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * 待签数据 (Base64) 与服务端随机数 signParam; m2/pinchallenge 另给出其签名任务 signId
 */
public class SignInitResponse extends MsspResponseBase {
    private String signId;
    private String businessId;
    private String data;
    private String signParam;

    public String getSignId() {
        return signId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getData() {
        return data;
    }

    public String getSignParam() {
        return signParam;
    }
}
