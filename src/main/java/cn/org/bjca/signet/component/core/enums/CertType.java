/*
 * Keys for GetCertResult's map; saveCert writes only the SM2_SIGN_CERT suffix.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 证书类型; 名称即本地存储键的后缀 ("_" + 名称)
 */
public enum CertType {
    ALL_CERT,
    RSA_SIGN_CERT,
    RSA_AUTH_CERT,
    SM2_SIGN_CERT,
    SM2_AUTH_CERT
}
