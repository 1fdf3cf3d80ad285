// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.EventListener: a native listener for one
// event key sent from the Flutter side.
package com.idlefish.flutterboost;

import java.util.Map;

public interface EventListener {

    void onEvent(String key, Map<Object, Object> args);
}
