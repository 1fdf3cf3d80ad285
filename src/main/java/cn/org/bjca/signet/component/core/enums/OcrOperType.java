/*
 * Single-value enum naming the OCR self-registration operation.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * OCR 自助注册的操作
 */
public enum OcrOperType {
    REGISTER
}
