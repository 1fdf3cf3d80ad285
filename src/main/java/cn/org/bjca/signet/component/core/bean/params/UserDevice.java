/*
 * Read-only device entry with no setters, filled by deserialization; DeviceListResponse carries a
 * list of these.
 */
package cn.org.bjca.signet.component.core.bean.params;

/**
 * 持有用户证书的设备: 设备标识, 签发证书的时间 (ms), 是否本机
 */
public class UserDevice {
    private String deviceId;
    private long bindTime;
    private boolean current;

    public String getDeviceId() {
        return deviceId;
    }

    public long getBindTime() {
        return bindTime;
    }

    public boolean isCurrent() {
        return current;
    }
}
