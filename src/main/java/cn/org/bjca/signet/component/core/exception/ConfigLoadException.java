/*
 * Checked exception that always maps to the general error code; CertRequest passes that same code
 * when it catches one.
 */
package cn.org.bjca.signet.component.core.exception;

/**
 * 配置 (signet_config.json, APP_ID, 服务地址) 缺失或无法读取
 */
public class ConfigLoadException extends Exception {

    public ConfigLoadException(String message) {
        super(message);
    }

    public String getErrCode() {
        return "0x12200000";
    }
}
