/*
 * Server reply whose data is parsed as GetSignListData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class GetSignListResponse extends BaseResponse<GetSignListData> {
}
