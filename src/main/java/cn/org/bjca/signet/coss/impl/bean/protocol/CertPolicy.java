/*
 * One certificate policy from the app's policy list, giving an ID together with its algorithm
 * policy, sign type and certificate generation type.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class CertPolicy {
    private String id;
    private String algoPolicy;
    private String signType;
    private String certGenType;

    public String getId() {
        return id;
    }

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getCertGenType() {
        return certGenType;
    }
}
