/*
 * Decodes standard Base64 text into raw bytes using Android's DEFAULT flags.
 */
package cn.org.bjca.signet.component.core.util;

import android.util.Base64;

public class Base64Utils {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
