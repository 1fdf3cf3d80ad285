// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.OneKeyLoginManager, a
// sign-in service. init answers 1022 (ready). openLoginAuth reads the device's own number (the
// SIM's line number); with none it answers 1001, else it opens the auth page (OneKeyLoginActivity)
// showing the number masked and answers 1000 once the page shows. The page's login button answers
// the one-key login listener 1000 with {"token": ...}, a random token made here; closing the page
// (its close button or Back) answers 1002. All answers come on the main thread.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import java.security.SecureRandom;

public class OneKeyLoginManager {

    static final int CODE_SUCCESS = 1000;
    static final int CODE_INIT_READY = 1022;
    static final int CODE_NO_NUMBER = 1001;
    static final int CODE_CLOSED = 1002;

    private static final OneKeyLoginManager instance = new OneKeyLoginManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;
    private Context context;
    ShanYanUIConfig portraitConfig;
    ShanYanUIConfig landscapeConfig;
    boolean finishOnLogin;
    OpenLoginAuthListener openListener;
    OneKeyLoginListener loginListener;
    OneKeyLoginActivity authPage;

    public static OneKeyLoginManager getInstance() {
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void init(Context context, String appId, InitListener listener) {
        this.context = context.getApplicationContext();
        log("init " + appId);
        handler.post(() -> listener.getInitStatus(CODE_INIT_READY, "初始化成功"));
    }

    public void setAuthThemeConfig(ShanYanUIConfig portrait, ShanYanUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    /** finishOnLogin: the page closes itself once the login gave a token. */
    public void openLoginAuth(boolean finishOnLogin, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        this.finishOnLogin = finishOnLogin;
        this.openListener = openListener;
        this.loginListener = loginListener;
        // The number here comes from the SIM's line number through TelephonyManager. Carrier
        // one-key login instead gets the masked number from the carrier's gateway over mobile
        // data. So a device without a readable line number gets 1001 here even where the real
        // service would work.
        String number = lineNumber();
        log("openLoginAuth " + number);
        if (TextUtils.isEmpty(number)) {
            handler.post(() -> openListener.getOpenLoginAuthStatus(CODE_NO_NUMBER, "未取得本机号码"));
            return;
        }
        Intent intent = new Intent(context, OneKeyLoginActivity.class);
        intent.putExtra(OneKeyLoginActivity.EXTRA_NUMBER, mask(number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void setLoadingVisibility(boolean visible) {
        if (authPage != null) {
            authPage.setLoadingVisible(visible);
        }
    }

    private String lineNumber() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager == null ? null : telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The last 11 digits with the middle four hidden: 13800138000 gives 138****8000. */
    private static String mask(String number) {
        String digits = number.replaceAll("\\D", "");
        if (digits.length() > 11) {
            digits = digits.substring(digits.length() - 11);
        }
        if (digits.length() < 8) {
            return digits;
        }
        return digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    }

    /** The login result: {"token": 32 random hex digits}. */
    String makeTokenJson() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return "{\"token\":\"" + token + "\"}";
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void log(String message) {
        if (debug) {
            Log.d("OneKeyLogin", message);
        }
    }
}
