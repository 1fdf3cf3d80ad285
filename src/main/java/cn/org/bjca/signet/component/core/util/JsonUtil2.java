package cn.org.bjca.signet.component.core.util;

/**
 * Signet 核心以此名取 JSON 工具, 与协同签名的 JsonUtil2 同一实现
 */
public class JsonUtil2 extends cn.org.bjca.signet.coss.impl.utils.JsonUtil2 {
}
