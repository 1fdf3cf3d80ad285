/*
 * Signing plan from the server: the algorithm policy, sign type and data type, with the data to
 * sign and its parameters. ChallengePinData extends it, so challenge replies carry the same plan.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * 签名方案数据: data 与 signParame 为 Base64
 */
public class CossSignInitData {
    private String algoPolicy;
    private String signType;
    private String data;
    private String signParame;
    private String dataType;

    public String getAlgoPolicy() {
        return algoPolicy;
    }

    public String getSignType() {
        return signType;
    }

    public String getData() {
        return data;
    }

    public String getSignParame() {
        return signParame;
    }

    public String getDataType() {
        return dataType;
    }
}
