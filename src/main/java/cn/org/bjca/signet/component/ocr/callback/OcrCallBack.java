/*
 * Callback type whose one method receives an OCR result as OcrResultParams.
 */
package cn.org.bjca.signet.component.ocr.callback;

import cn.org.bjca.signet.component.ocr.params.OcrResultParams;

public abstract class OcrCallBack {
    public abstract void onOcrResult(OcrResultParams result);
}
