/*
 * Checked exception for local failures; ApiClient reports the same code literal when a reply
 * cannot be parsed.
 */
package cn.org.bjca.signet.coss.impl.exception;

/**
 * 本地处理异常, 错误码为 "0x12200000"
 */
public class CossException extends Exception {
    private final String errCode = "0x12200000";

    public CossException(String message) {
        super(message);
    }

    public String getErrCode() {
        return errCode;
    }
}
