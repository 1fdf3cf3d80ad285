// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivityLaunchConfigs:
// only the background mode a container is launched with.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    public enum BackgroundMode {
        opaque,
        transparent
    }
}
