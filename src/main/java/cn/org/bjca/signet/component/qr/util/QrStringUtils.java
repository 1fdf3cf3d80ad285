/*
 * Null-safe emptiness check: null and a zero-length string are empty, while a string of spaces is
 * not.
 */
package cn.org.bjca.signet.component.qr.util;

public class QrStringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
