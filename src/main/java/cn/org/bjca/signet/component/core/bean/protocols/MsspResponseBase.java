/*
 * Base of every m2 reply; errCode and errMsg have no setters, so only deserialization fills them.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2 接口应答的公共部分, errCode 为 "0" 时成功
 */
public class MsspResponseBase {
    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
