/*
 * Parsed form of the JSON text in GetAppConfigResponse.appConfig, listing the selectable card type
 * codes and the OCR retry limit.
 */
package cn.org.bjca.signet.component.core.bean.params;

import java.util.List;

/**
 * 服务端应用配置 (appConfig): 可选的证件类型代码; OCR 重试几次后识别结果可编辑 (-1 为始终不可编辑)
 */
public class OcrConfig {
    private List<String> idcardType;
    /**
     * A primitive int, so it reads as zero when the JSON leaves it out, which is not the same as
     * -1.
     */
    private int ocrRetryTime;

    public List<String> getIdcardType() {
        return idcardType;
    }

    public void setIdcardType(List<String> idcardType) {
        this.idcardType = idcardType;
    }

    public int getOcrRetryTime() {
        return ocrRetryTime;
    }

    public void setOcrRetryTime(int ocrRetryTime) {
        this.ocrRetryTime = ocrRetryTime;
    }
}
