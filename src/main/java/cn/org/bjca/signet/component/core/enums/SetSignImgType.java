/*
 * Chooses between a drawn handwriting signature and a picture-based one.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 设置手写签名或图片签名
 */
public enum SetSignImgType {
    SET_HANDWRITING,
    PICTURE_HANDWRITING
}
