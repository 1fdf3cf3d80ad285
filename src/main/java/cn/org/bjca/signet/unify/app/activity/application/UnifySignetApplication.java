/*
 * Sets up the app process: FlutterBoost with a delegate that opens every Flutter page in
 * MyFlutterBoostActivity, a static application context, Bugly crash reporting with ANR monitoring,
 * and debug mode for the one-key-login SDK.
 */
package cn.org.bjca.signet.unify.app.activity.application;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;
import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.app.FlutterApplication;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

public class UnifySignetApplication extends FlutterApplication {

    /**
     * Assigned in onCreate after FlutterBoost setup, so getContext returns null before that point.
     */
    private static Context applicationContext;
    @Override
    public void onCreate() {
        super.onCreate();
        flutterBoostInit();
        applicationContext = getApplicationContext();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setDeviceModel(Build.MODEL);
        strategy.setEnableANRCrashMonitor(true);
        // The false argument turns off Bugly's debug mode, and the strategy adds the device model
        // and ANR monitoring.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, strategy);
        OneKeyLoginManager.getInstance().setDebug(true);


    }

    public static Context getContext() {
        return applicationContext;
    }
    private void flutterBoostInit() {

        FlutterBoostDelegate mFlutterBoostDelegate = new FlutterBoostDelegate() {
            @Override
            public void pushNativeRoute(FlutterBoostRouteOptions options) {

            }

            @Override
            public void pushFlutterRoute(FlutterBoostRouteOptions options) {
                // Each Flutter page opens over the current activity with a transparent background
                // and the cached engine. The engine is kept when the page closes, and the page
                // name and arguments are passed as url and urlParams.
                Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
                        .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                        .destroyEngineWithActivity(false)
                        .uniqueId(options.uniqueId())
                        .url(options.pageName())
                        .urlParams(options.arguments())
                        .build(FlutterBoost.instance().currentActivity());

                FlutterBoost.instance().currentActivity().startActivity(intent);
            }
        };
        FlutterBoost.instance().setup(this, mFlutterBoostDelegate, flutterEngine -> flutterEngine.getPlugins());

    }
}
