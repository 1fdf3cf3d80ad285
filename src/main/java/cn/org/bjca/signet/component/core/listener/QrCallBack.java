/*
 * Delivers either the parsed type with its data, or an error code and message.
 */
package cn.org.bjca.signet.component.core.listener;

import cn.org.bjca.signet.component.core.enums.QrGeneralType;

/**
 * 二维码内容解析 (QrScanTask) 的结果
 */
public interface QrCallBack {

    void onQrParsed(QrGeneralType type, String data);

    void onError(String errCode, String errMsg);
}
