/*
 * Supplies a per-install device identifier, plus the OS release and model strings from Build. The
 * identifier is created on the first call, cached in preferences and returned unchanged
 * afterwards.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import cn.org.bjca.gaia.assemb.exception.PkiException;

import org.bouncycastle.util.encoders.Hex;

import java.util.UUID;

public class DeviceInfoUtil {

    /**
     * 设备标识参与密钥派生, 首次取得后保存, 安装期内不变
     */
    public static String getDeviceId(Context context) throws PkiException {
        try {
            String deviceId = PreferenceUtil.getString(context, "DEVICE_ID", "");
            if (TextUtils.isEmpty(deviceId)) {
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(androidId)) {
                    // Without ANDROID_ID a random UUID is used instead; because the result is
                    // stored, it stays fixed until the preferences are cleared.
                    androidId = UUID.randomUUID().toString();
                }
                // The result is the hex of a 32-byte SM3 hash, so 64 characters; adding the
                // package name gives each app its own id on one device.
                deviceId = Hex.toHexString(DigestUtil.hashV2((androidId + context.getPackageName()).getBytes()));
                PreferenceUtil.put(context, "DEVICE_ID", deviceId);
            }
            return deviceId;
        } catch (Exception e) {
            // Every failure, including preference access, surfaces as a PkiException that carries
            // only the original message.
            throw new PkiException(e.getMessage());
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getName() {
        return Build.MODEL;
    }
}
