/*
 * Plain holder handed to QrBaseCallBack.onQrResult; all three fields start null and are only set
 * through the setters.
 */
package cn.org.bjca.signet.component.qr.bean;

/**
 * Result of one scan: an error code, its message and the decoded QR text (empty unless the code
 * is 0x00000000).
 */
public class QrResultBean {
    private String errCode;
    private String errMsg;
    private String qrCode;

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

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    @Override
    public String toString() {
        // Builds a debug string with each field quoted; a field that was never set prints as null
        // inside the quotes.
        return "QrResultBean{" +
                "errCode='" + errCode + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", qrCode='" + qrCode + '\'' +
                '}';
    }
}
