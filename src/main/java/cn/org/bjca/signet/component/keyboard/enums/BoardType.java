/*
 * Enum constants naming four keyboard layouts; they carry no fields or behavior.
 */
package cn.org.bjca.signet.component.keyboard.enums;

/**
 * 安全键盘类型: NORMAL 数字字母 (可带符号, 按手机或平板展示), NUMBER 纯数字, FULL 数字字母符号, BLACK 深色数字字母
 */
public enum BoardType {
    NORMAL,
    NUMBER,
    FULL,
    BLACK
}
