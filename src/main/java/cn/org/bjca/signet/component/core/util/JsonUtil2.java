package cn.org.bjca.signet.component.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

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
            return gson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
