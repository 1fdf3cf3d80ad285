/*
 * Plain holder for one keyboard result, filled by KeyBoardDialog. A successful result carries the
 * typed text; a cancelled one leaves keyValue null.
 */
package cn.org.bjca.signet.component.keyboard.bean;

/**
 * 键盘输入结果: errCode 0x00000000 时 keyValue 为输入的内容, 0x11000001 为用户取消
 */
public class KeyResultBean {
    private String errCode;
    private String errMsg;
    private String keyValue;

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

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String keyValue) {
        this.keyValue = keyValue;
    }
}
