/*
 * Gathers device identity values and turns any failure from the platform or the shared device-id
 * helper into ConfigLoadException, so callers handle one error type.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.os.Build;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;

public class DeviceUtils {

    /**
     * 设备标识 (与协同签名模块同一个), 参与密钥派生
     */
    public static String getDeviceId(Context context) throws ConfigLoadException {
        try {
            return DeviceInfoUtil.getDeviceId(context);
        } catch (Exception e) {
            throw new ConfigLoadException(e.getMessage());
        }
    }

    public static DeviceInfo getDeviceInfo(Context context) throws ConfigLoadException {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setImei(getDeviceId(context));
        // IMSI is filled with the same device id as IMEI; no separate subscriber value is read.
        deviceInfo.setImsi(deviceInfo.getImei());
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setDeviceName(Build.MODEL);
        try {
            // A missing package entry becomes ConfigLoadException, so getDeviceInfo either returns
            // a fully filled object or throws.
            deviceInfo.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            throw new ConfigLoadException(e.getMessage());
        }
        return deviceInfo;
    }
}
