/*
 * Stateless helpers: one sets immersive full-screen flags on an Activity's decor view, the other
 * converts dp to pixels.
 */
package cn.org.bjca.anysign.android.api.core.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class DisplayUtils {

    /**
     * Hides the status and navigation bars; they come back for a moment on a swipe from the edge.
     */
    public static void setFullScreen(Activity activity) {
        // With the sticky flag the bars hide again by themselves after a swipe, without the flags
        // being set again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Uses the system density, since no Context is given.
     */
    public static int dp2px(int dp) {
        // Example: 10 dp at density 3.0 gives 30 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
