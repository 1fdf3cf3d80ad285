/*
 * Reads device and app identity values from Android system services. Most methods query the system
 * on each call. getMobile alone keeps its result in the app's shared store under IMSI_CONFIG, and
 * falls back to a SHA-1 hash of the Android ID joined with the name from getAppProcessName.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceInfoUtils {

    public static String getMobileID(Context mContext) {
        return "";
    }

    public static String getName() {
        return Build.MODEL;
    }


    /**
     * Returns the stored value when present. Otherwise it tries the subscriber ID, which is only
     * read below Android Q, and then derives a value as base64 of SHA-1 over the Android ID plus
     * the process name. The result is written back on every call, so later calls keep returning it
     * even if those inputs change.
     */
    public static String getMobile(Context context) {
        String imsi = AppShareUtil.getInfo(context, "IMSI_CONFIG");
        if (StringUtil.isEmpty(imsi)) {
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                imsi = telManager.getSubscriberId();
            }

            if (StringUtil.isEmpty(imsi)) {
                String androidID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                imsi = StringUtil.base64Encode(CipherUtil.hash("sha1", (androidID + getAppProcessName(context)).getBytes()));
            }
        }
        AppShareUtil.setInfo(context, "IMSI_CONFIG", imsi);
        return imsi;
    }


    public static String getWifiSSID(Context mContext) {
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // WifiInfo reports UTF-8 network names wrapped in double quotes, so a network called home
        // comes back as "home" with the quotes included.
        return wifiInfo.getSSID();
    }

    public static String getOS() {
        return "Android ";
    }

    public static String getOSVersion() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public static String getChannelID(Context mContext) {
        return "";
    }

    public static String getAndroidId(Context context) {
        ContentResolver cr = context.getContentResolver();
        return Settings.System.getString(cr, Settings.Secure.ANDROID_ID);
    }

    public static String getAppProcessName(Context context) {
        //当前应用pid
        int pid = android.os.Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有应用
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        // Matches this process's pid against the running processes and returns "" when none
        // matches.
        for (ActivityManager.RunningAppProcessInfo info : infos) {
            if (info.pid == pid) {//得到当前应用
                return info.processName;//返回进程名
            }
        }
        return "";
    }

    /**
     * 获取包名
     */
    public static synchronized String getPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must handle null, which is returned when the package lookup throws.
            return null;
        }
    }

}
