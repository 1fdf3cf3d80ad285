// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.FlutterBoost, the host of Flutter pages:
// open hands a route to the delegate (which starts a container activity), close finishes the
// container of a route, events go both ways through the FlutterBoostPlugin, and currentActivity is
// the activity last resumed (tracked with activity lifecycle callbacks from setup).
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.idlefish.flutterboost.containers.FlutterViewContainer;

import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterBoost {

    private static final FlutterBoost instance = new FlutterBoost();

    private final FlutterBoostPlugin plugin = new FlutterBoostPlugin();
    private Activity topActivity;

    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    public static FlutterBoost instance() {
        return instance;
    }

    /** Starts the engine of a new process: the route stack, channels and records start empty. */
    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback) {
        plugin.reset();
        topActivity = null;
        plugin.setDelegate(delegate);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (topActivity == activity) {
                    topActivity = null;
                }
            }
        });
        // The engine here is built with no context, and no Dart entrypoint is run. FlutterBoost
        // instead creates the engine from the application, caches it and starts executing Dart
        // before calling onStart.
        FlutterEngine engine = new FlutterEngine();
        engine.getPlugins().add(plugin);
        if (callback != null) {
            callback.onStart(engine);
        }
    }

    public Activity currentActivity() {
        return topActivity;
    }

    public FlutterBoostPlugin getPlugin() {
        return plugin;
    }

    public void open(FlutterBoostRouteOptions options) {
        plugin.routeOpened(options);
        plugin.getDelegate().pushFlutterRoute(options);
    }

    /** Finishes the topmost container showing the route with this unique id, if there is one. */
    public void close(String uniqueId) {
        plugin.routeClosed(uniqueId);
        List<FlutterViewContainer> containers = plugin.containers();
        for (int i = containers.size() - 1; i >= 0; i--) {
            FlutterViewContainer container = containers.get(i);
            if (container.getUniqueId() != null && container.getUniqueId().equals(uniqueId)) {
                container.getContextActivity().finish();
                return;
            }
        }
    }

    public ListenerRemover addEventListener(String key, EventListener listener) {
        return plugin.addEventListener(key, listener);
    }

    public void sendEventToFlutter(String key, Map<Object, Object> args) {
        plugin.sendEventToFlutter(key, args);
    }
}
