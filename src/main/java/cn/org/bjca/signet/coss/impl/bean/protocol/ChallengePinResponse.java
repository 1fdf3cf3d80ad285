/*
 * Server reply whose data is parsed as ChallengePinData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class ChallengePinResponse extends BaseResponse<ChallengePinData> {
}
