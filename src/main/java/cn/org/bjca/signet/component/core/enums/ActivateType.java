/*
 * Tells ActivateCallBack.onSuccess how to read its two string arguments.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 自助激活的结果: 新用户注册, 或已有用户找回
 */
public enum ActivateType {
    REGISTER,
    FINDBACK
}
