/*
 * Carries the name, card number, period and request id of an OCR result on top of the fields
 * inherited from ResultEntity, so one object reports both the outcome and the recognised values.
 */
package cn.org.bjca.signet.sdk;

/**
 *@description  参数信息
 */
public class OCRInfoBean extends ResultEntity {

    /**
     * Each value is stored exactly as set, and an unset field reads back as null.
     */
    private String ocrName;
    private String ocrCardNumber;
    private String ocrPeriod;
    private String ocrRequestId;

    public String getOcrName() {
        return ocrName;
    }

    public String getOcrCardNumber() {
        return ocrCardNumber;
    }

    public String getOcrPeriod() {
        return ocrPeriod;
    }

    public String getOcrRequestId() {
        return ocrRequestId;
    }

    public void setOcrName(String ocrName) {
        this.ocrName = ocrName;
    }

    public void setOcrCardNumber(String ocrCardNumber) {
        this.ocrCardNumber = ocrCardNumber;
    }

    public void setOcrPeriod(String ocrPeriod) {
        this.ocrPeriod = ocrPeriod;
    }

    public void setOcrRequestId(String ocrRequestId) {
        this.ocrRequestId = ocrRequestId;
    }
}
