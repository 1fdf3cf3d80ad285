/*
 * Builds the configuration handed to the one-key login SDK. Each call creates a fresh TextView and
 * a fresh configuration, so every auth page gets its own view instance and never shares one with
 * an earlier page.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

/**
 * The look of the one-key login auth page.
 */
public class OneKeyLoginUtils {

    /**
     * The page as the SDK draws it, with one "other login" text under the login button. Its click
     * closes the page and goes to customInterface.
     */
    public static ShanYanUIConfig getConfig(Context context, ShanYanCustomInterface customInterface) {
        TextView otherLogin = new TextView(context);
        otherLogin.setText("其他方式登录");
        otherLogin.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels and truncated by the cast: at density 2.625 this gives 31.5,
        // so 31 px on every side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        otherLogin.setPadding(padding, padding, padding, padding);
        return new ShanYanUIConfig.Builder()
                .addCustomView(otherLogin, true, customInterface)
                .build();
    }
}
