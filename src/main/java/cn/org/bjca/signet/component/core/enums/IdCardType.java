/*
 * Values are sent by name, so renaming a constant changes the code sent.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 证件类型代码, 名称即上送的代码 (SF 为身份证)
 */
public enum IdCardType {
    SF,
    JG,
    SB,
    HZ,
    GA,
    HK,
    WZ,
    XJ,
    JI,
    JL,
    SG,
    QT
}
