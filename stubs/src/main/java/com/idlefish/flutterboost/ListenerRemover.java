// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.ListenerRemover: undoes one addEventListener.
package com.idlefish.flutterboost;

public interface ListenerRemover {

    void remove();
}
