// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.containers.FlutterViewContainer: one page
// of the route stack, the activity that shows the route.
package com.idlefish.flutterboost.containers;

import android.app.Activity;

import java.util.Map;

public interface FlutterViewContainer {

    String getUniqueId();

    String getUrl();

    Map<String, Object> getUrlParams();

    Activity getContextActivity();
}
