/*
 * Single key-value store for app configuration and login data, backed by one private
 * SharedPreferences file. setInfo and the typed getters are the only paths in and out.
 * setServiceInfo, setStudentInfo and setUserInfo copy server response maps into it key by key, and
 * deleteShare blanks the keys listed in keySets. Every write commits synchronously, and the first
 * write also stamps a data-version marker. Keys equal to USER_PIN in any letter case are never
 * written and always read back as null or 0.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppShareUtil {
	
	/**
	 * Name of the preferences file every method opens; changing it leaves data written under the
	 * old name unread.
	 */
	private static final String SHARE_NAME = "UNIFY_APP_CONFIG";
	private static final String VERSION_NUMBER = "1.0";
	/**
	 * Marker key, written with VERSION_NUMBER by the first setInfo call that finds the stored
	 * marker empty. It is outside keySets, so deleteShare keeps it.
	 */
	private static final String DATA_VERSION = "DATA_VERSION";
	public static final String BASE_URL = "BASE_URL";
	public static final String SERVER_ENV = "SERVER_ENV";
	public static final String APP_ID = "APP_ID";

	public static final String USER_MOBILE = "USER_MOBILE";
	public static final String USER_STATUS = "USER_STATUS";
	public static final String USER_MSSP_ID = "USER_MSSP_ID";
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_PIN = "USER_PIN";
	public static final String USER_CERT = "USER_CERT";
	public static final String USER_SIGNATURE = "USER_SIGNATURE";
	public static final String USER_LIST = "USER_LIST";
	public static final String USER_SIGNJOBID = "USER_SIGNJOBID";
	public static final String TOKEN = "TOKEN";
	public static final String AUTHORIZ_STATUS = "AUTHORIZ_STATUS";
	public static final String BUNDLE_KEY_BUSINESS_ID = "BUNDLE_KEY_BUSINESS_ID";

	public static final String STUDENT_NAME = "STUDENT_NAME";
	public static final String STUDENT_MOBILE = "STUDENT_MOBILE";

	public static final String STUDENT_LOGIN_STATUE = "STUDENT_LOGIN_STATUE";
	public static final String STUDENT_TOKEN = "STUDENT_TOKEN";

	public static final String USER_TYPE = "USER_TYPE";
	public static final String IMEI_CONFIG = "IMEI_CONFIG";
	public static final String IMSI_CONFIG = "IMSI_CONFIG";
	public static final String PASSWORD_COMPLEXITY = "PASSWORD_COMPLEXITY";
	public static final String STUDENT_PASSWORD_COMPLEXITY = "STUDENT_PASSWORD_COMPLEXITY";
	public static final String CERT_NOT_IMPORT = "CERT_NOT_IMPORT";
	public static final String CERT_STATE = "CERT_STATE";

	//serviceInfo
	public static final String SERVICE_TYPE = "SERVICE_TYPE";
	public static final String SERVICE_NAME = "SERVICE_NAME";
	public static final String SERVICE_VERSION = "SERVICE_VERSION";
	public static final String SERVICE_URL = "SERVICE_URL";
	public static final String SPARE_SERVICE_URL = "SPARE_SERVICE_URL";
	public static final String SERVICE_ICON = "SERVICE_ICON";
	public static final String SERVICE_OUTSIZE_URL = "SERVICE_OUTSIZE_URL";
	public static final String AUTOSIGN_EXPIRE = "AUTOSIGN_EXPIRE";
	public static final String AUTHORIZE_SWITCH = "AUTHORIZE_SWITCH";
	public static final String AUTHORIZE_EXPIRE = "AUTHORIZE_EXPIRE";
	public static final String FACE_GO_STATUS = "FACE_GO_STATUS";
	public static final String IDENTITY_STATUS = "IDENTITY_STATUS";

	public static final String SERVICE_ID = "SERVICE_ID";
	public static final String VERSION = "VERSION";

	public static final String IMAGE_AUDIT_SWITCH = "IMAGE_AUDIT_SWITCH";


	/**
	 * Keys that deleteShare blanks. A key missing here, such as AUTOSIGN_EXPIRE, AUTHORIZE_EXPIRE,
	 * SPARE_SERVICE_URL or PASSWORD_COMPLEXITY, survives deleteShare, so any new key that must be
	 * cleared has to be added here.
	 */
	private static Set<String> keySets = new HashSet<String>();
	
	static{
		keySets.add(APP_ID);
		keySets.add(USER_TYPE);
		keySets.add(USER_MOBILE);
		keySets.add(USER_STATUS);
		keySets.add(USER_MSSP_ID);
		keySets.add(USER_NAME);
		keySets.add(USER_PIN);
		keySets.add(USER_CERT);
		keySets.add(USER_SIGNATURE);
		keySets.add(USER_LIST);
		keySets.add(USER_SIGNJOBID);
		keySets.add(TOKEN);
		keySets.add(AUTHORIZ_STATUS);
		keySets.add(STUDENT_NAME);
		keySets.add(STUDENT_MOBILE);
		keySets.add(STUDENT_LOGIN_STATUE);
		keySets.add(STUDENT_TOKEN);

		keySets.add(IMEI_CONFIG);
		keySets.add(IMSI_CONFIG);

		//Service
		keySets.add(SERVICE_TYPE);
		keySets.add(SERVICE_NAME);
		keySets.add(SERVICE_VERSION);
		keySets.add(BASE_URL);
		keySets.add(AUTHORIZE_SWITCH);

		keySets.add(SERVICE_ICON);
		keySets.add(SERVICE_OUTSIZE_URL);
		keySets.add(FACE_GO_STATUS);
		keySets.add(IDENTITY_STATUS);
		keySets.add(SERVICE_URL);


		keySets.add(SERVICE_ID);
		keySets.add(VERSION);
		keySets.add(CERT_NOT_IMPORT);
	}


	// 写入版本信息
	private static void writeVersionInfo(Context context, String key, String value) {
		// Writes one string directly, skipping setInfo's marker check and USER_PIN filter, so
		// setInfo can stamp the marker without calling itself.
		SharedPreferences srdPre = context.getSharedPreferences(SHARE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = srdPre.edit();
		editor.putString(key, value);
		editor.commit();
	}


	// USER_PIN 不写入
	public static synchronized void setInfo(Context context, String key, Object value) {
		// Stamps DATA_VERSION before the first real write; until then, reading it through getInfo
		// gives an empty string.
		String tempValue = AppShareUtil.getInfo(context, DATA_VERSION);
		if (com.froad.eid.unify.utils.StringUtil.isEmpty(tempValue)) {
			AppShareUtil.writeVersionInfo(context, DATA_VERSION, VERSION_NUMBER);
		}

		SharedPreferences srdPre = context.getSharedPreferences(SHARE_NAME, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = srdPre.edit();
		// Only String, Integer and Boolean values are stored with their own type, and null becomes
		// an empty string. Any other type, such as Long or a nested Map, is skipped without error,
		// as is every USER_PIN key.
		if (!key.equalsIgnoreCase(USER_PIN)) {
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else if (value == null) {
				editor.putString(key, "");
			}
		}
		// commit blocks until the file is written, so each setInfo costs a disk write on the
		// calling thread. It runs even when nothing was put.
		editor.commit();
	}

	public static synchronized String getInfo(Context context, String key) {

        SharedPreferences srdPre = context.getSharedPreferences(SHARE_NAME, context.MODE_PRIVATE);
        String info = "";
		if (!key.equalsIgnoreCase(USER_PIN)) {
			// Returns an empty string for a missing key. A key stored as an int or boolean makes
			// getString throw ClassCastException, so read those with the matching typed getter.
			info = srdPre.getString(key, "");
		}else{
			info = null;
		}

		return info;
	}

	public static synchronized int getIntInfo(Context context, String key) {
		SharedPreferences srdPre = context.getSharedPreferences(SHARE_NAME, context.MODE_PRIVATE);

		int info = 0;   //int用0
		if (!key.equalsIgnoreCase(USER_PIN)) {
			// Returns 0 both for a missing key and for USER_PIN. A key holding a string, e.g. one
			// blanked by deleteShare, makes getInt throw ClassCastException.
			info = srdPre.getInt(key, Integer.valueOf("0"));
		}
		return info;
	}

	// 清空用户信息
	public static void deleteShare(Context context) {
		// Overwrites each listed key with an empty string instead of removing it, one commit per
		// key, so a later read gets an empty string rather than a missing value. USER_PIN is in
		// the set, but setInfo skips it.
		Iterator<String> iterator = keySets.iterator();
		String key = null;
		while (iterator.hasNext()) {
			key = iterator.next();
			AppShareUtil.setInfo(context, key, "");
		}
	}

	public static void setServiceInfo(Context context,Map data) {
		if (data == null)
			return;
		// A field absent from data comes through as null and is stored as an empty string, so
		// every service key is overwritten on each call. Integer values keep their type and need
		// getIntInfo to be read back.
		Object serviceType = data.get("serviceType");
		AppShareUtil.setInfo(context, SERVICE_TYPE, serviceType);

		Object authorizeSwitch = data.get("authorizeSwitch");
		AppShareUtil.setInfo(context, AUTHORIZE_SWITCH, authorizeSwitch);

		Object autoSignExpire = data.get("autoSignExpire");
		AppShareUtil.setInfo(context, AUTOSIGN_EXPIRE, autoSignExpire);

		Object serviceIcon = data.get("serviceIcon");
		AppShareUtil.setInfo(context, SERVICE_ICON, serviceIcon);

		Object authorizeExpire = data.get("authorizeExpire");
		AppShareUtil.setInfo(context, AUTHORIZE_EXPIRE, authorizeExpire);

		Object serviceOutsideUrl = data.get("serviceOutsideUrl");
		AppShareUtil.setInfo(context, SERVICE_OUTSIZE_URL, serviceOutsideUrl);

		Object faceGoStatus = data.get("faceGoStatus");
		AppShareUtil.setInfo(context, FACE_GO_STATUS, faceGoStatus);

		Object serviceUrl = data.get("serviceUrl");
		AppShareUtil.setInfo(context, SERVICE_URL, serviceUrl);

		Object spareServiceUrl = data.get("spareServiceUrl");
		AppShareUtil.setInfo(context, SPARE_SERVICE_URL, spareServiceUrl);


		Object passwordComplexity = data.get("passwordComplexity");
		AppShareUtil.setInfo(context, PASSWORD_COMPLEXITY, passwordComplexity);

		Object serviceName = data.get("serviceName");
		AppShareUtil.setInfo(context, SERVICE_NAME, serviceName);

		Object versionNumber = data.get("version");
		AppShareUtil.setInfo(context, VERSION, versionNumber);


		Object serviceVersion = data.get("serviceVersion");
		AppShareUtil.setInfo(context, SERVICE_VERSION, serviceVersion);


		// baseUrl is cast to String, so any other type in the map throws ClassCastException. A URL
		// containing getServiceInfo is first passed through StringUtil.urlSubstringCoss before
		// being stored.
		String baseUrl = (String) data.get("baseUrl");
		if(baseUrl!=null){
			if(baseUrl.contains("getServiceInfo")) {
				baseUrl = StringUtil.urlSubstringCoss(baseUrl);
			}
		}
		AppShareUtil.setInfo(context, BASE_URL, baseUrl);

		Object identityStatus = data.get("identityStatus");
		AppShareUtil.setInfo(context, IDENTITY_STATUS, identityStatus);

		Object imageAuditSwitch = data.get("imageAuditSwitch");
		AppShareUtil.setInfo(context, IMAGE_AUDIT_SWITCH, imageAuditSwitch);

		// The server's serviceId is stored under APP_ID, not SERVICE_ID, which this method never
		// writes.
		Object appId = data.get("serviceId");
		AppShareUtil.setInfo(context, APP_ID, appId);


	}

	public static void setStudentInfo(Context context,Map data) {
		if (data == null)
			return;
		// Copies the name, mobile, token and password-complexity value from data into the
		// STUDENT_* keys; absent fields become empty strings.
		Object studentName = data.get("name");
		AppShareUtil.setInfo(context, STUDENT_NAME, studentName);
		Object studentMobile = data.get("mobile");
		AppShareUtil.setInfo(context, STUDENT_MOBILE, studentMobile);
		Object studentToken = data.get("accessToken");
		AppShareUtil.setInfo(context, STUDENT_TOKEN, studentToken);

		Object passwordComplex = data.get("passwordComplex");
		AppShareUtil.setInfo(context, STUDENT_PASSWORD_COMPLEXITY, passwordComplex);
	}

	public static void setUserInfo(Context context,Map data) {
		if (data == null)
			return;
		// Reads msspID with that exact casing, so a map using another casing leaves USER_MSSP_ID
		// blank. The name and accessToken entries fill USER_NAME and TOKEN.
		Object userMsspID = data.get("msspID");
		AppShareUtil.setInfo(context, AppShareUtil.USER_MSSP_ID, userMsspID);

		Object userName = data.get("name");
		AppShareUtil.setInfo(context, AppShareUtil.USER_NAME, userName);

		Object token = data.get("accessToken");
		AppShareUtil.setInfo(context, AppShareUtil.TOKEN, token);
	}

}
