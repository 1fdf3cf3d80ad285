/*
 * Converts between JSON text, objects and maps, and builds the device information map. Errors are
 * printed and turned into null, an empty map or an empty string, depending on the method.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetToolApi;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapUtil {
	/**
	 * json转换成map
	 *
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, Object> Json2Map(String jsonStr) {
		// Values are kept as org.json returns them, so nested objects stay JSONObject or
		// JSONArray. Malformed input returns null.
		JSONObject jb = null;
		try {
			jb = new JSONObject(jsonStr);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> iterator = jb.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				map.put(key, jb.get(key));
			}
			return map;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 对象转换 hashmap
	public static Map object2Map(Object object) {
		Map map = new HashMap();
		try {
			Gson gson = new Gson();
			String jsonstr = gson.toJson(object);
			if (TextUtils.isEmpty(jsonstr)) {
				return null;
			}
			map = gson.fromJson(jsonstr, Map.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * map转换成json
	 *
	 * @param map
	 * @return
	 */
	public static String map2Json(Map<Object, Object> map) {
		String jsonStr = "";
		try {
			JSONObject jobj = new JSONObject(map);
			jsonStr = jobj.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * 获取设备信息Map
	 *
	 * @param mContext
	 * @return
	 */
	public static Map<Object, Object> getDeviceInfoMap(Context mContext) {
		// imei and imsi both hold the same SignetToolApi device ID, and the whole map is nested
		// under the single key deviceInfo.
		Map map = new HashMap();
		map.put("imei", SignetToolApi.getDeviceId(mContext).getDeviceId());
		map.put("imsi", SignetToolApi.getDeviceId(mContext).getDeviceId());
		map.put("osVersion", DeviceInfoUtils.getOSVersion());
		map.put("deviceName", DeviceInfoUtils.getName());
		map.put("appVersion", "1.1.0");
		Map<Object, Object> deviceInfoMap = new HashMap<Object, Object>();
		deviceInfoMap.put("deviceInfo", map);
		return deviceInfoMap;
	}
}
