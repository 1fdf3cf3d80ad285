/*
 * Server reply whose data is parsed as CossBatchSignData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossBatchSignResponse extends BaseResponse<CossBatchSignData> {
}
