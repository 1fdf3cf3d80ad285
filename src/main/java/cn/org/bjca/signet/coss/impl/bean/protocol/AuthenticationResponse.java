/*
 * Server reply whose data is parsed as AuthenticationData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class AuthenticationResponse extends BaseResponse<AuthenticationData> {
}
