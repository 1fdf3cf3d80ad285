package cn.org.bjca.signet.component.core.bean.results;

/**
 * 设备列表结果 (1309); 调用方以 Gson 将其字段转为 Flutter 端的键
 */
public class DeviceListResult extends SignetBaseResult {
}
