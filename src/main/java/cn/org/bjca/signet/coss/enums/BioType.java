/*
 * Kinds of biometric check; only fingerprint is defined.
 */
package cn.org.bjca.signet.coss.enums;

/**
 * 生物识别类型
 */
public enum BioType {
    FINGER
}
