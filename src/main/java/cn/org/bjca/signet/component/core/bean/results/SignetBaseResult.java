/*
 * Base of every result; errCode is a string such as "0x12200000" and must be compared as text. A
 * fresh instance has both fields null until they are set.
 */
package cn.org.bjca.signet.component.core.bean.results;

/**
 * 所有接口结果的基类: 错误码 (0x00000000 为成功) 与错误信息
 */
public class SignetBaseResult {
    private String errCode;
    private String errMsg;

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
}
