/*
 * Wraps one shared Gson instance and turns parse failures into null or an empty list, so callers
 * test the result instead of catching exceptions.
 */
package cn.org.bjca.signet.coss.impl.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class JsonUtil2 {

    private static final Gson gson = new Gson();

    /**
     * @return 空串或非 JSON 时返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, (Type) clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            // Gson gives null for an empty string and throws on malformed text, and both cases
            // become null here.
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * @return 空串或非 JSON 时返回空列表
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        List<T> list = null;
        try {
            list = gson.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gson builds an ArrayList for List types, and the fallback is one too, so callers such as
        // CertUtil can add to the result.
        return list == null ? new ArrayList<T>() : list;
    }
}
