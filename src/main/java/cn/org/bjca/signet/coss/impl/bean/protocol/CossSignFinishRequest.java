/*
 * Final signing-step request sending the client-side signature for a sign job, together with the
 * access token.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CossSignFinishRequest extends CossRequestBase {
    private String clientSignature;
    private String signJobId;

    public void setClientSignature(String clientSignature) {
        this.clientSignature = clientSignature;
    }

    public void setSignJobId(String signJobId) {
        this.signJobId = signJobId;
    }
}
