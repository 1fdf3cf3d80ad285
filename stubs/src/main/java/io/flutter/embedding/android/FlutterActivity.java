// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity: a plain Activity
// with a public no-argument constructor; FlutterBoostActivity gives it the container's behaviour.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
