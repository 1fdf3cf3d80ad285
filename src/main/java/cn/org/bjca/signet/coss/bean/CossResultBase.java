/*
 * Common base of every result handed to the result callback. The API activity fills errCode and
 * errMsg on every error and sets certState only when the cert-state flag is true.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 接口结果基类, 成功时 errCode 为 "0x00000000"
 */
public class CossResultBase {
    private String errCode;
    private String errMsg;
    private String certState;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getCertState() {
        return certState;
    }

    public void setCertState(String certState) {
        this.certState = certState;
    }
}
