/*
 * Outer QR payload holding one encoded field named o.
 */
package cn.org.bjca.signet.coss.impl.bean;

/**
 * 二维码外层内容, "o" 为编码后的 CossQrIdContent
 */
public class CossQRContent {
    private String o;

    public String getO() {
        return o;
    }
}
