/*
 * Server reply whose data is parsed as GenKeyData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossGenKeyResponse extends BaseResponse<GenKeyData> {
}
