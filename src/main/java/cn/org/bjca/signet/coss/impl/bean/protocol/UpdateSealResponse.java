/*
 * Binds BaseResponse's type parameter to UpdateSealData, making a concrete reply class.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class UpdateSealResponse extends BaseResponse<UpdateSealData> {
}
