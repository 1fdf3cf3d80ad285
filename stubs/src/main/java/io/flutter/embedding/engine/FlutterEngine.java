// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine: no Dart runs here;
// the engine only holds the plugins attached to it (the FlutterBoost plugin).
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {

    private final List<Object> plugins = new ArrayList<>();

    /**
     * A plain list, unlike Flutter's engine, whose getPlugins returns a PluginRegistry.
     */
    public List<Object> getPlugins() {
        return plugins;
    }
}
