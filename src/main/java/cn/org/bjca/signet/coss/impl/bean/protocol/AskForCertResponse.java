/*
 * Server reply whose data is parsed as AskForCertData.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class AskForCertResponse extends BaseResponse<AskForCertData> {
}
