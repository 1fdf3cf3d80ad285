/*
 * Checks what AppShareUtil keeps in the UNIFY_APP_CONFIG shared preferences: plain, int and null
 * values, the PIN that is never written, the base URL that setServiceInfo trims, and which keys
 * deleteShare clears.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppShareUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAreStoredButNeverThePin() {
        // A null value reads back as "", an int needs getIntInfo, and the PIN is never written:
        // getInfo returns null and the preferences file has no such key.
        AppShareUtil.setInfo(context, AppShareUtil.USER_NAME, "张三");
        AppShareUtil.setInfo(context, AppShareUtil.CERT_STATE, 3);
        AppShareUtil.setInfo(context, AppShareUtil.USER_PIN, "123456");
        AppShareUtil.setInfo(context, AppShareUtil.TOKEN, null);
        assertEquals("张三", AppShareUtil.getInfo(context, AppShareUtil.USER_NAME));
        assertEquals(3, AppShareUtil.getIntInfo(context, AppShareUtil.CERT_STATE));
        assertEquals("", AppShareUtil.getInfo(context, AppShareUtil.TOKEN));
        assertNull(AppShareUtil.getInfo(context, AppShareUtil.USER_PIN));
        assertFalse(context.getSharedPreferences("UNIFY_APP_CONFIG", Context.MODE_PRIVATE)
                .contains(AppShareUtil.USER_PIN));
    }

    @Test
    public void serviceBaseUrlIsCutBackFromGetServiceInfo() {
        Map<String, Object> data = new HashMap<>();
        data.put("baseUrl", "http://coss.example:8080/mobile/v1/getServiceInfo");
        data.put("serviceName", "测试服务");
        AppShareUtil.setServiceInfo(context, data);
        assertEquals("http://coss.example:8080", AppShareUtil.getInfo(context, AppShareUtil.BASE_URL));
        assertEquals("测试服务", AppShareUtil.getInfo(context, AppShareUtil.SERVICE_NAME));

        data.put("baseUrl", "http://coss.example:8080/coss");
        AppShareUtil.setServiceInfo(context, data);
        assertEquals("http://coss.example:8080/coss", AppShareUtil.getInfo(context, AppShareUtil.BASE_URL));
    }

    @Test
    public void deleteShareClearsTheUserButKeepsTheRest() {
        // deleteShare resets the user keys to "" but keeps BUNDLE_KEY_BUSINESS_ID.
        AppShareUtil.setInfo(context, AppShareUtil.USER_MSSP_ID, "m-1");
        AppShareUtil.setInfo(context, AppShareUtil.STUDENT_TOKEN, "s-1");
        AppShareUtil.setInfo(context, AppShareUtil.BUNDLE_KEY_BUSINESS_ID, "B1");
        AppShareUtil.deleteShare(context);
        assertEquals("", AppShareUtil.getInfo(context, AppShareUtil.USER_MSSP_ID));
        assertEquals("", AppShareUtil.getInfo(context, AppShareUtil.STUDENT_TOKEN));
        assertEquals("B1", AppShareUtil.getInfo(context, AppShareUtil.BUNDLE_KEY_BUSINESS_ID));
    }
}
