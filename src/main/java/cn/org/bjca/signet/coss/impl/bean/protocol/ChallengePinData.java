/*
 * Challenge reply data; chalPinId has a matching field in CossBatchSignRequest.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 签名挑战: 与签名方案数据相同, 另带挑战 ID
 */
public class ChallengePinData extends CossSignInitData {
    private String chalPinId;

    public String getChalPinId() {
        return chalPinId;
    }
}
