/*
 * Small helpers for empty strings, future-time checks, trimming service addresses and one-line
 * Base64.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    /**
     * null counts as empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * time is "yyyy-MM-dd HH:mm", as the time pickers give it. Text in another form is not a
     * future time.
     */
    public static boolean isFutureTime(String time) {
        try {
            // Parses in the device's default time zone and compares the result with the current
            // moment. parse reads from the start of the text and may ignore trailing text, so
            // "yyyy-MM-dd HH:mm:ss" input also parses, with the seconds dropped.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Cuts a getServiceInfo address back to the service's base, to which callers append
     * "/mobile/v1/...": everything before "/mobile/", or else before the last path part.
     */
    public static String urlSubstringCoss(String url) {
        int end = url.indexOf("/mobile/");
        if (end < 0) {
            // Searches backwards from where "getServiceInfo" starts, so ".../svc/getServiceInfo"
            // ends at ".../svc". With "/mobile/" present, ".../svc/mobile/v1/getServiceInfo" also
            // gives ".../svc".
            end = url.lastIndexOf('/', url.indexOf("getServiceInfo"));
        }
        return url.substring(0, end);
    }

    /**
     * Base64 on one line, with no line breaks.
     */
    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
