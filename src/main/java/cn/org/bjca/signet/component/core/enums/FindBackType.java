/*
 * Chooses between the personal recovery page and the enterprise recovery page.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 找回用户的页面: 个人或企业
 */
public enum FindBackType {
    FINDBACK_USER,
    FINDBACK_ENTERPRISE
}
