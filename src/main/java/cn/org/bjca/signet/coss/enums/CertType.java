/*
 * Certificate kinds; the SM2 signing certificate is the only constant.
 */
package cn.org.bjca.signet.coss.enums;

/**
 * 证书类型; 名称即本地存储键的后缀 ("_" + 名称)
 */
public enum CertType {
    SM2_SIGN_CERT
}
