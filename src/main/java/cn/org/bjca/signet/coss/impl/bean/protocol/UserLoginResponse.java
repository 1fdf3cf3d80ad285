/*
 * Binds BaseResponse's type parameter to UserLoginData, making a concrete reply class.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class UserLoginResponse extends BaseResponse<UserLoginData> {
}
