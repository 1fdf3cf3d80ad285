package cn.org.bjca.signet.component.core.bean.results;

/**
 * 以 PIN 码签署签名任务的结果
 */
public class SignDataPinResult extends SignDataResult {
}
