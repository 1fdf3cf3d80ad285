/*
 * Collects small static checks for the input screens: click throttling, ID-card and PIN format
 * checks, phone-number masking, the enterprise-user test and fingerprint hardware detection. Only
 * canClick keeps state: one timestamp shared by every caller in the process.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.SystemClock;

public class DeviceUtil {

    private static final long CLICK_DELAY = 500;

    private static long lastClickTime;

    /**
     * 防止连击: 距上次可点击不足 500 ms 时返回 false
     */
    public static boolean canClick() {
        long now = SystemClock.elapsedRealtime();
        // Gaps are measured from the last accepted click. With clicks at 1000, 1300 and 1600 ms,
        // 1300 is rejected and does not move lastClickTime, so 1600 passes with a 600 ms gap. A
        // zero lastClickTime means no click yet, so the first click always passes.
        if (lastClickTime != 0 && now - lastClickTime < CLICK_DELAY) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * 18 位居民身份证号, 校验末位
     */
    public static boolean isValidIdCard(String idCard) {
        if (idCard == null || !idCard.matches("^[1-9]\\d{16}[0-9Xx]$")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += (idCard.charAt(i) - '0') * weights[i];
        }
        // The weighted sum of the first 17 digits, modulo 11, indexes the check character.
        // Remainder 0 expects 1, remainder 1 expects 0 and remainder 2 expects X.
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    /**
     * 证书密码: 6-12 位数字、字母
     */
    public static boolean isValidPin(String pin) {
        return pin != null && pin.matches("^[a-zA-Z0-9]{6,12}$");
    }

    /**
     * 11 位手机号遮掩中间四位, 如 138****0001
     */
    public static String maskPhoneNumber(String phone) {
        if (phone == null || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * 企业用户的 msspId 以 E 开头 (个人用户以 P 开头)
     */
    public static boolean isEnterpriseUser(String msspId) {
        return msspId != null && msspId.startsWith("E");
    }

    public static boolean isFingerprintSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Only hardware presence is tested; whether any fingerprint is enrolled is not checked.
        return manager != null && manager.isHardwareDetected();
    }
}
