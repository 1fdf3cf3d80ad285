/*
 * Persists per-user certificate material in its own SharedPreferences file, kept apart from
 * PrefUtil's configuration file, with every key scoped by the current APP_ID and a msspId.
 * getValue, setValue, hasCert and hasUser build that scope through prefix, which never throws.
 * deleteUser and getUserList go through appId instead and throw ConfigLoadException when APP_ID is
 * empty. Changing APP_ID hides the users stored under the old one, but their keys stay in the
 * file.
 */
package cn.org.bjca.signet.component.core.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.util.HashMap;

/**
 * 本地证书存储: 按应用 (APP_ID) 与用户 (msspId) 保存证书、密钥随机数、用户信息等,
 * 键为 "APP_ID|msspId|后缀" (后缀如 _SM2_SIGN_CERT, _SM2_SIGN_RANDOM, _USER_NAME, _FINGER_IV).
 */
public class CertStore {

    /**
     * hasCert checks these in this order, and any one non-empty entry counts.
     */
    private static final String[] CERT_KEYS = {"_RSA_SIGN_CERT", "_RSA_AUTH_CERT", "_SM2_SIGN_CERT", "_SM2_AUTH_CERT"};

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Keeps the application context, so a store built from an Activity does not hold on to that
     * Activity.
     */
    private CertStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("signet_cert_store", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new object on each call, but every instance reads the same preferences file, so the
     * stored state is shared anyway.
     */
    public static CertStore getInstance(Context context) {
        return new CertStore(context);
    }

    private String appId() throws ConfigLoadException {
        String appId = PrefUtil.getValue(context, "APP_ID");
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigLoadException("APP_ID未配置");
        }
        return appId;
    }

    private String prefix(String msspId) {
        return PrefUtil.getValue(context, "APP_ID") + "|" + msspId + "|";
    }

    /**
     * @return 保存的值, 未保存时为 ""
     */
    public String getValue(String msspId, String keySuffix) {
        return prefs.getString(prefix(msspId) + keySuffix, "");
    }

    public void setValue(String msspId, String keySuffix, String value) {
        prefs.edit().putString(prefix(msspId) + keySuffix, value).apply();
    }

    /**
     * 保存有任一种证书
     */
    public boolean hasCert(String msspId) {
        for (String certKey : CERT_KEYS) {
            if (!TextUtils.isEmpty(getValue(msspId, certKey))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存有该用户的任一值
     */
    public boolean hasUser(String msspId) {
        // The trailing '|' in the prefix keeps msspId P1 from matching the keys of P12.
        String prefix = prefix(msspId);
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除该用户的全部值
     */
    public void deleteUser(String msspId) throws ConfigLoadException {
        String prefix = appId() + "|" + msspId + "|";
        // Removals are collected on one editor and applied once; apply updates the in-memory
        // values at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * @return 本应用的用户, msspId -> 用户名
     */
    public HashMap<String, String> getUserList(Context context) throws ConfigLoadException {
        String prefix = appId() + "|";
        HashMap<String, String> users = new HashMap<>();
        for (String key : prefs.getAll().keySet()) {
            // For key A1|P123|_USER_NAME, the prefix A1| has length 3 and the key has length 18;
            // substring(3, 18 - 11) yields P123.
            if (key.startsWith(prefix) && key.endsWith("|_USER_NAME")) {
                users.put(key.substring(prefix.length(), key.length() - "|_USER_NAME".length()), prefs.getString(key, ""));
            }
        }
        return users;
    }
}
