/*
 * Single-value enum; COORDINATE is the only registration mode here.
 */
package cn.org.bjca.signet.component.core.enums;

/**
 * 注册方式
 */
public enum RegisterType {
    COORDINATE
}
