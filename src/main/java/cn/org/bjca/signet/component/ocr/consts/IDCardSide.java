/*
 * Tells the ID card screen which side to accept; only BOTH_SIDE keeps the screen open after the
 * first side.
 */
package cn.org.bjca.signet.component.ocr.consts;

/**
 * 身份证识别面: 两面、人像面、国徽面
 */
public enum IDCardSide {
    BOTH_SIDE,
    INFO_SIDE,
    FLAG_SIDE
}
