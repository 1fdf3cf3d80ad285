/*
 * Key-generation reply: the key ID plus a JSON string of GenKeyParams entries.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

public class GenKeyData {
    private String data;
    private String keyId;

    /**
     * GenKeyParams 列表的 JSON 串
     */
    public String getData() {
        return data;
    }

    public String getKeyId() {
        return keyId;
    }
}
