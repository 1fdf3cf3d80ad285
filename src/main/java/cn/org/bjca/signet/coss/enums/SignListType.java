/*
 * Chooses whether unsigned or signed jobs are listed.
 */
package cn.org.bjca.signet.coss.enums;

/**
 * 签名任务列表类型; 除 UNSIGN (服务端默认) 外, 名称即服务端的 status
 */
public enum SignListType {
    UNSIGN,
    SIGNED
}
