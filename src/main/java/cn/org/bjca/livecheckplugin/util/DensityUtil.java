/*
 * Converts dp to whole pixels by screen density: 16 dp at density 2.75 gives 44 px.
 */
package cn.org.bjca.livecheckplugin.util;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
