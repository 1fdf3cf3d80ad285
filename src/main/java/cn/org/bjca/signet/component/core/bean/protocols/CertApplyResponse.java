package cn.org.bjca.signet.component.core.bean.protocols;

public class CertApplyResponse extends MsspResponseBase {
    private String requestNo;
    private String mobile;

    public String getRequestNo() {
        return requestNo;
    }

    public String getMobile() {
        return mobile;
    }
}
