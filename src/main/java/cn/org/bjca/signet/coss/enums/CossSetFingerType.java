/*
 * Switch for fingerprint signing, with one constant to turn it on and one to turn it off.
 */
package cn.org.bjca.signet.coss.enums;

/**
 * 开启或关闭指纹签名
 */
public enum CossSetFingerType {
    ENABLE_FINGER,
    DISABLE_FINGER
}
