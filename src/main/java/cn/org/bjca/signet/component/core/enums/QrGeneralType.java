/*
 * Passed to QrCallBack.onQrParsed so the receiver knows how to read data.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 二维码内容的类型: 申请证书或签名
 */
public enum QrGeneralType {
    REGISTER,
    SIGN
}
