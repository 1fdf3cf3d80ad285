/*
 * Keeps a per-user list of certificate state strings as a JSON array in preferences, under a key
 * built from msspId. The save method replaces the list, and the update method appends to it
 * without creating duplicates.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 证书状态列表, 以 JSON 串保存在 "certStateList_" + msspId
 */
public class CertUtil {

    /**
     * 以该状态替换原有列表
     */
    public static void saveCertState(Context context, String msspId, String state) {
        // Any earlier states are discarded: saving "X" always leaves exactly ["X"].
        List<String> states = new ArrayList<>();
        states.add(state);
        PreferenceUtil.put(context, "certStateList_" + msspId, JsonUtil2.toJson(states));
    }

    /**
     * 列表中没有该状态时加入
     */
    public static void updateCertState(Context context, String msspId, String state) {
        List<String> states = JsonUtil2.fromJsonList(
                PreferenceUtil.getString(context, "certStateList_" + msspId, ""), String.class);
        // For example, stored ["A"] plus "B" becomes ["A","B"], and adding "A" again writes
        // nothing; a missing or corrupt value reads as an empty list.
        if (!states.contains(state)) {
            states.add(state);
            PreferenceUtil.put(context, "certStateList_" + msspId, JsonUtil2.toJson(states));
        }
    }
}
