/*
 * Converts between JSON text and Java objects with Gson and org.json, and extracts the payload
 * from QR text. Conversion errors are logged and turned into fallback values rather than thrown.
 * parseJson chains json2Object with AndroidUtils.qrContentDecrypt.
 */
package cn.org.bjca.signet.unify.app.utils;

import cn.org.bjca.signet.coss.impl.bean.CossQRContent;
import cn.org.bjca.signet.coss.impl.bean.CossQrIdContent;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static String object2Json(Object obj) {
		try {
			Gson gson = new Gson();
			return gson.toJson(obj);
		} catch (Exception e) {
			e.printStackTrace();
			LoggerUtil.LogE("JsonUtil",e.getMessage());
			return "{}";
		}
	}

	/**
	 * A null jsonStr makes trim throw, and the catch turns that into null, the same as for
	 * malformed JSON.
	 */
	public static <T> T json2Object(String jsonStr, Class<T> clz) {
		try {
			Gson gson = new Gson();
			return gson.fromJson(jsonStr.trim(), clz);
		} catch (Exception e) {
			e.printStackTrace();
			LoggerUtil.LogE("JsonUtil",e.getMessage());
			return null;
		}
	}

	/**
	 * Values shaped like arrays or objects are nested as JSON, e.g. {"a":"[1,2]"} becomes
	 * {"a":[1,2]}. A value shaped that way that fails to parse leaves its key out.
	 */
	public static String mapToJson(Map<String,String> map){
		JSONObject jobj = new JSONObject();
		if(map == null){
			return jobj.toString();
		}
		for(String key : map.keySet()){
			try {
				if(map.get(key).startsWith("[") && map.get(key).endsWith("]")){
					jobj.put(key,new JSONArray(map.get(key)));
				}else if(map.get(key).startsWith("{") && map.get(key).endsWith("}")){
					jobj.put(key,new JSONObject(map.get(key)));
				}else{
					jobj.put(key,map.get(key));
				}
			} catch (JSONException e) {
			}
		}
		return jobj.toString();
	}

	/**
	 * Text starting with SD_ is returned as is; otherwise the O field of a CossQRContent, or the
	 * whole text, is decrypted. Decrypted ACTIVEUSER content yields "", and other parsed content
	 * yields its data. Unparsed plain text is kept only when it has the SD_ prefix.
	 */
	public static String parseJson(String jsonStr){
		if (jsonStr == null){
			return "";
		}

		if (jsonStr.startsWith("SD_")) {//明文
			return jsonStr;
		}//解密
		CossQRContent qrContent = JsonUtil.json2Object(jsonStr, CossQRContent.class);
		if (qrContent != null){
			jsonStr = AndroidUtils.qrContentDecrypt(qrContent.getO());
		}else {
			//直接解密原始内容
			jsonStr = AndroidUtils.qrContentDecrypt(jsonStr);
		}

		if (jsonStr != null){
			CossQrIdContent qr_id_content = JsonUtil.json2Object(jsonStr, CossQrIdContent.class);
			if (qr_id_content != null){
				if ("ACTIVEUSER".equals(qr_id_content.getType())){
					return "";
				}
				return qr_id_content.getData();
			}else {
				if (jsonStr.startsWith("SD_")){
					return jsonStr;
				}
				return "";
			}
		}else {
			return "";
		}
	}

}
