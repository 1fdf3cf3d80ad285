package cn.org.bjca.signet.sdk;

/**
 * 设置手写签名的结果: imgCode 为签名图片 (Base64 PNG)
 */
public class SignImgEntity extends ResultEntity {
}
