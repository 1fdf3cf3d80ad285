/*
 * Reports the result of an offline signing: the signature, the signing certificate, the hash of
 * the signed text with the hash algorithm used, the text itself, and a status code with its
 * message. It does not extend ResultEntity, so it declares its own status, message, signature,
 * certificate and text fields instead of inheriting them.
 */
package cn.org.bjca.signet.sdk;

import java.io.Serializable;

/**
 *@description  离线签名结果实体类
 */
public class OfflineSignResultEntity implements Serializable {
    private String signatrue;   //数字签名
    private String signCert;    //数字签名证书
    /**
     * The hash can only be interpreted together with the algorithm named in hashPolicy, so set the
     * two together.
     */
    private String hash;        //签名原文Hash值
    private String hashPolicy;  //使用的Hash算法
    private String text;        //待数字签名的文本
    private String status;      //返回状态码
    private String msg;         //返回消息

    public String getSignatrue() {
        return signatrue;
    }

    public void setSignatrue(String signatrue) {
        this.signatrue = signatrue;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHashPolicy() {
        return hashPolicy;
    }

    public void setHashPolicy(String hashPolicy) {
        this.hashPolicy = hashPolicy;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
