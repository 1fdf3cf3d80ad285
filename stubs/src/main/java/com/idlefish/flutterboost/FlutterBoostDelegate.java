// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.FlutterBoostDelegate: the app's part of
// routing; FlutterBoost.open hands every route to pushFlutterRoute.
package com.idlefish.flutterboost;

public interface FlutterBoostDelegate {

    void pushNativeRoute(FlutterBoostRouteOptions options);

    void pushFlutterRoute(FlutterBoostRouteOptions options);
}
