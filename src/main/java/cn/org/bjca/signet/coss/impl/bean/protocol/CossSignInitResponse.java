/*
 * Server reply whose data is parsed as CossSignInitData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossSignInitResponse extends BaseResponse<CossSignInitData> {
}
