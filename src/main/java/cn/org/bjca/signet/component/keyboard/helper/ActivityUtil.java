/*
 * Tells a phone from a tablet by the current configuration's smallest screen width, read fresh on
 * each call.
 */
package cn.org.bjca.signet.component.keyboard.helper;

import android.app.Activity;

public class ActivityUtil {

    /**
     * 最短边小于 600dp 的屏幕为手机, 否则为平板
     */
    public static boolean isPhone(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
