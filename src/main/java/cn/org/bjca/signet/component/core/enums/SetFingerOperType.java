/*
 * Two-value switch choosing whether fingerprint signing is turned on or off.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 开启或关闭指纹签名
 */
public enum SetFingerOperType {
    ENABLE_FINGER,
    DISABLE_FINGER
}
