/*
 * Decoded QR payload: a type tag and its data string, with getters only.
 */
package cn.org.bjca.signet.coss.impl.bean;

/**
 * 二维码解码后的内容, 如 type "ACTIVEUSER" 时 data 为激活码
 */
public class CossQrIdContent {
    private String type;
    private String data;

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
