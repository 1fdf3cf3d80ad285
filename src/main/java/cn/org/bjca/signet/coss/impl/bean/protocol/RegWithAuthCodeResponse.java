/*
 * Binds BaseResponse's type parameter to RegWithAuthCodeData, making a concrete reply class.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class RegWithAuthCodeResponse extends BaseResponse<RegWithAuthCodeData> {
}
