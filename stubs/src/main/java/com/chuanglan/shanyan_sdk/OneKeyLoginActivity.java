// Stand-in for the carrier one-key login SDK's auth page: shows the masked number, a login button,
// a loading indicator while the token is made, the custom views of the UI config and a close
// button. Login: the one-key login listener gets 1000 and the token JSON (the page closes first
// when openLoginAuth asked for it). Close button or Back: the page closes and the listener gets
// 1002. Tests find the login button by its id below.
package com.chuanglan.shanyan_sdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

public class OneKeyLoginActivity extends Activity {

    static final String EXTRA_NUMBER = "number";

    public static final int LOGIN_BUTTON_ID = 0x5a0002;

    private final OneKeyLoginManager manager = OneKeyLoginManager.getInstance();
    private ProgressBar loading;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(v -> closeByUser());
        content.addView(close);

        TextView number = new TextView(this);
        number.setText(getIntent().getStringExtra(EXTRA_NUMBER));
        number.setTextSize(24);
        content.addView(number);

        Button login = new Button(this);
        login.setId(LOGIN_BUTTON_ID);
        login.setText("本机号码一键登录");
        login.setOnClickListener(v -> login());
        content.addView(login);

        loading = new ProgressBar(this);
        loading.setVisibility(View.GONE);
        content.addView(loading);

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ShanYanUIConfig config = landscape && manager.landscapeConfig != null ? manager.landscapeConfig : manager.portraitConfig;
        if (config != null) {
            config.addCustomViews(this, content);
        }
        setContentView(content);

        manager.authPage = this;
        if (manager.openListener != null) {
            manager.openListener.getOpenLoginAuthStatus(OneKeyLoginManager.CODE_SUCCESS, "授权页拉起成功");
        }
    }

    private void login() {
        setLoadingVisible(true);
        manager.post(() -> {
            if (answered) {
                return;
            }
            answered = true;
            // The token here is random bytes made on the device. In the real one-key login
            // service, the token comes from the carrier, and the app's server exchanges it with
            // the service for the phone number.
            String tokenJson = manager.makeTokenJson();
            manager.log("login " + tokenJson);
            if (manager.finishOnLogin) {
                finish();
            }
            setLoadingVisible(false);
            if (manager.loginListener != null) {
                manager.loginListener.getOneKeyLoginStatus(OneKeyLoginManager.CODE_SUCCESS, tokenJson);
            }
        });
    }

    private void closeByUser() {
        finish();
        if (!answered) {
            answered = true;
            if (manager.loginListener != null) {
                manager.loginListener.getOneKeyLoginStatus(OneKeyLoginManager.CODE_CLOSED, "用户关闭授权页");
            }
        }
    }

    void setLoadingVisible(boolean visible) {
        loading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        closeByUser();
    }

    @Override
    protected void onDestroy() {
        if (manager.authPage == this) {
            manager.authPage = null;
        }
        super.onDestroy();
    }
}
