/*
 * Shows the splash layout and, 1.5 seconds after initData, opens the Flutter root page and
 * finishes itself. The delayed runnable is posted on a handler, and onDestroy removes it so that a
 * destroyed splash cannot open the page later.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.os.Bundle;
import android.os.Handler;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.RootPage;

public class SplashActivity extends BaseActivity {
    private Handler mHandler = new Handler();

    /**
     * Opens the root page first, then finishes, so the splash closes only after the hand-off.
     */
    private Runnable mRunnable = () -> {
        RootPage.getInstance().openRootFlutter();
        finish();
    };

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {
        //加延迟效果
        mHandler.postDelayed(mRunnable, 1500);
    }

    @Override
    protected void onDestroy() {
        // A splash left or recreated within the delay opens no root page.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {

    }
}
