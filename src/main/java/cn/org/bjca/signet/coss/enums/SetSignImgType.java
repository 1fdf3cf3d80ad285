/*
 * How a sign image is set; handwriting is the only choice.
 */
package cn.org.bjca.signet.coss.enums;

/**
 * 设置签名图片的方式: 手写签章
 */
public enum SetSignImgType {
    SET_HANDWRITING
}
