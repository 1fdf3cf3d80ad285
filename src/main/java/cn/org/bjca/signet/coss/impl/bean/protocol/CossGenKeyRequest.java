/*
 * Key-generation request carrying the access token and a single JSON data string.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

/**
 * genkey 与 reqcert 共用, data 为 GenKeyParams 列表的 JSON 串
 */
public class CossGenKeyRequest extends CossRequestBase {
    private String data;

    public void setData(String data) {
        this.data = data;
    }
}
