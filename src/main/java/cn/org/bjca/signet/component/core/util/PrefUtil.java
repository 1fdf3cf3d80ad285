/*
 * Stores SDK configuration in the signet_core preferences file and moves users from the legacy
 * KEY_USER_LIST JSON into CertStore. Every getter and setter pair is a thin alias for getPref and
 * putPref, so a value written under one name reads back under any of the others. migrateUserList
 * and clearUserValues both rely on legacyUsers, which turns a null parse result into an empty map
 * so they can always iterate.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.store.CertStore;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 的配置 (APP_ID, SERV_URL, SHOW_PRIVACY_MODE_<APP_ID>, CONFIG_FILE_VERSION, KEY_SEED_RANDOM ...), 一个
 * SharedPreferences 文件. 各处以不同的名字读写同一份值: getPref, getValue, getString, getConfigValue,
 * getUserValue 读 (未保存时为 ""), putPref, putValue, putString, putConfigValue, putUserValue 写.
 */
public class PrefUtil {

    /**
     * The file is opened by name on each call; the platform caches SharedPreferences per name, so
     * every context sees one instance.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("signet_core", Context.MODE_PRIVATE);
    }

    public static String getPref(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putPref(Context context, String key, String value) {
        // apply writes to disk asynchronously. The new value is visible to reads at once, but a
        // crash right after may lose it.
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getValue(Context context, String key) {
        return getPref(context, key);
    }

    public static void putValue(Context context, String key, String value) {
        putPref(context, key, value);
    }

    public static String getString(Context context, String key) {
        return getPref(context, key);
    }

    public static void putString(Context context, String key, String value) {
        putPref(context, key, value);
    }

    public static String getConfigValue(Context context, String key) {
        return getPref(context, key);
    }

    public static void putConfigValue(Context context, String key, String value) {
        putPref(context, key, value);
    }

    public static String getUserValue(Context context, String key) {
        return getPref(context, key);
    }

    public static void putUserValue(Context context, String key, String value) {
        putPref(context, key, value);
    }

    /**
     * 旧版用户列表 KEY_USER_LIST (JSON, msspId -> 用户名)
     */
    private static Map<String, String> legacyUsers(Context context) {
        Map<String, String> users = JsonUtil2.fromJson(getPref(context, "KEY_USER_LIST"),
                new TypeToken<HashMap<String, String>>() {
                }.getType());
        return users == null ? new HashMap<String, String>() : users;
    }

    /**
     * 旧版列表中的用户并入证书存储 (已有的用户名不覆盖)
     */
    public static void migrateUserList(Context context) {
        CertStore certStore = CertStore.getInstance(context);
        // Names are stored under whatever APP_ID is saved at call time, through CertStore's
        // prefix. KEY_USER_LIST itself is not removed here.
        for (Map.Entry<String, String> user : legacyUsers(context).entrySet()) {
            if (TextUtils.isEmpty(certStore.getValue(user.getKey(), "_USER_NAME"))) {
                certStore.setValue(user.getKey(), "_USER_NAME", user.getValue());
            }
        }
    }

    /**
     * 清除旧版按用户保存的值: 键以旧版列表中的 msspId 开头
     */
    public static void clearUserValues(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String msspId : legacyUsers(context).keySet()) {
            // The prefixes are bare msspIds with no separator, so P1 also removes the keys of P12.
            // Only signet_core is touched, so names already moved into CertStore survive. All
            // removals go through one editor that is applied at the end.
            for (String key : prefs(context).getAll().keySet()) {
                if (key.startsWith(msspId)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }
}
