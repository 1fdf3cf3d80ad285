// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.containers.FlutterBoostActivity: the
// container activity of one Flutter route. With no Flutter engine it shows a plain view naming its
// route (the intent's url) and joins the route stack from onCreate until it finishes or is destroyed.
package com.idlefish.flutterboost.containers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.idlefish.flutterboost.FlutterBoost;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

public class FlutterBoostActivity extends FlutterActivity implements FlutterViewContainer {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_URL_PARAM = "url_param";
    public static final String EXTRA_UNIQUE_ID = "unique_id";
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";
    public static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView routeView = new TextView(this);
        routeView.setGravity(Gravity.CENTER);
        routeView.setText(getUrl());
        setContentView(routeView);
        FlutterBoost.instance().getPlugin().onContainerCreated(this);
    }

    @Override
    public void finish() {
        FlutterBoost.instance().getPlugin().onContainerDestroyed(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        FlutterBoost.instance().getPlugin().onContainerDestroyed(this);
        super.onDestroy();
    }

    /**
     * Without a unique id extra this stub answers null, whereas FlutterBoost falls back to an id
     * made for the activity itself.
     */
    @Override
    public String getUniqueId() {
        return getIntent().getStringExtra(EXTRA_UNIQUE_ID);
    }

    @Override
    public String getUrl() {
        return getIntent().getStringExtra(EXTRA_URL);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getUrlParams() {
        return (Map<String, Object>) getIntent().getSerializableExtra(EXTRA_URL_PARAM);
    }

    @Override
    public Activity getContextActivity() {
        return this;
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private FlutterActivityLaunchConfigs.BackgroundMode backgroundMode = FlutterActivityLaunchConfigs.BackgroundMode.opaque;
        private boolean destroyEngineWithActivity;
        private String uniqueId;
        private String url;
        private Map<String, Object> params;

        public CachedEngineIntentBuilder(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public CachedEngineIntentBuilder backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public CachedEngineIntentBuilder destroyEngineWithActivity(boolean destroyEngineWithActivity) {
            this.destroyEngineWithActivity = destroyEngineWithActivity;
            return this;
        }

        public CachedEngineIntentBuilder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public CachedEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public CachedEngineIntentBuilder urlParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        /**
         * Unlike FlutterBoost's builder, no cached engine id is put in the intent, since this stub
         * has no engine to name.
         */
        public Intent build(Context context) {
            Intent intent = new Intent(context, activityClass)
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode.name())
                    .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, destroyEngineWithActivity)
                    .putExtra(EXTRA_UNIQUE_ID, uniqueId)
                    .putExtra(EXTRA_URL, url);
            if (params != null) {
                intent.putExtra(EXTRA_URL_PARAM, new HashMap<>(params));
            }
            return intent;
        }
    }
}
