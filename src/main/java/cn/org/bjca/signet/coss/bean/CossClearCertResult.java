/*
 * Returned by clearCert; carries only the base error code and message.
 */
package cn.org.bjca.signet.coss.bean;

public class CossClearCertResult extends CossResultBase {
}
