/*
 * Plain holder for one ID card OCR result: an error code and message plus the fields read from the
 * card, each with a getter and setter and no validation or conversion. Every string starts as null
 * and IDCardType as 0 until set.
 */
package cn.org.bjca.signet.component.ocr.params;

public class OcrResultParams{
    /**
     * Holds the code string as given; no format is checked.
     */
    private String errCode;
    private String errMsg;
    private String userName;
    private String userSex;
    private String userFolk;
    private String userBirthday;
    private String userAddress;
    private String userNum;
    private String userIDCardIssue;
    private String userIDCardPeriod;
    /**
     * Defaults to 0 when never set, which cannot be told apart from an explicitly set 0.
     */
    private int IDCardType;

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getIDCardType() {
        return IDCardType;
    }

    public String getUserAddress() {
        return userAddress;
    }

    public String getUserBirthday() {
        return userBirthday;
    }

    public String getUserFolk() {
        return userFolk;
    }

    public String getUserIDCardIssue() {
        return userIDCardIssue;
    }

    public String getUserIDCardPeriod() {
        return userIDCardPeriod;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNum() {
        return userNum;
    }

    public String getUserSex() {
        return userSex;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * The parameter shadows the field of the same name, so the this prefix is what makes the
     * assignment reach the field.
     */
    public void setIDCardType(int IDCardType) {
        this.IDCardType = IDCardType;
    }

    public void setUserAddress(String userAddress) {
        this.userAddress = userAddress;
    }

    public void setUserBirthday(String userBirthday) {
        this.userBirthday = userBirthday;
    }

    public void setUserFolk(String userFolk) {
        this.userFolk = userFolk;
    }

    public void setUserIDCardIssue(String userIDCardIssue) {
        this.userIDCardIssue = userIDCardIssue;
    }

    public void setUserIDCardPeriod(String userIDCardPeriod) {
        this.userIDCardPeriod = userIDCardPeriod;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNum(String userNum) {
        this.userNum = userNum;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    /**
     * Lists every field in declaration order with strings quoted; a null string prints inside the
     * quotes, e.g. userName='null'.
     */
    @Override
    public String toString() {
        return "OcrResultParams{" +
                "errCode='" + errCode + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", userName='" + userName + '\'' +
                ", userSex='" + userSex + '\'' +
                ", userFolk='" + userFolk + '\'' +
                ", userBirthday='" + userBirthday + '\'' +
                ", userAddress='" + userAddress + '\'' +
                ", userNum='" + userNum + '\'' +
                ", userIDCardIssue='" + userIDCardIssue + '\'' +
                ", userIDCardPeriod='" + userIDCardPeriod + '\'' +
                ", IDCardType=" + IDCardType +
                '}';
    }
}
