/*
 * Stores all values in one private preferences file named signet_coss, holding the device id,
 * certificate states and other keys. Writes use apply, which updates memory at once and saves to
 * disk in the background. A read right after a put therefore sees the new value.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("signet_coss", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
