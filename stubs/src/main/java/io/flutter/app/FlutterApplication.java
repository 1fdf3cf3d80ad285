// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication: a plain Application, since the
// Flutter engine is not part of this build (FlutterBoost.setup does the host's bookkeeping).
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
