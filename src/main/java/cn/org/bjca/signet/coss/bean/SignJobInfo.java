/*
 * Read-only entry for one sign job in a list; it has getters and no setters, so no code in this
 * class ever assigns its fields.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 签名任务列表中的一项; signImgId 为签署时所附手写签名图片的 ID
 */
public class SignJobInfo {
    private String signJobId;
    private String status;
    private String createTime;
    private String signImgId;

    public String getSignJobId() {
        return signJobId;
    }

    public String getStatus() {
        return status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getSignImgId() {
        return signImgId;
    }
}
