// Stand-in for FlutterBoost 3.0's com.idlefish.flutterboost.FlutterBoostPlugin, the engine plugin that
// joins native code and the Flutter side. No Dart runs here, so this plugin is the Flutter side's end
// of the channels: it keeps the route stack (one container per route), records each event and route
// the native side sends, and sendEventToNative plays an event from Flutter to the native listeners.
package com.idlefish.flutterboost;

import com.idlefish.flutterboost.containers.FlutterViewContainer;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterBoostPlugin {

    private FlutterBoostDelegate delegate;
    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final List<FlutterViewContainer> containers = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, Map<Object, Object>>> flutterInbox = new CopyOnWriteArrayList<>();
    private final List<FlutterBoostRouteOptions> openedRoutes = new CopyOnWriteArrayList<>();
    private final List<String> closedRoutes = new CopyOnWriteArrayList<>();

    public FlutterBoostDelegate getDelegate() {
        return delegate;
    }

    void setDelegate(FlutterBoostDelegate delegate) {
        this.delegate = delegate;
    }

    synchronized void reset() {
        listeners.clear();
        containers.clear();
        flutterInbox.clear();
        openedRoutes.clear();
        closedRoutes.clear();
    }

    synchronized ListenerRemover addEventListener(String key, EventListener listener) {
        List<EventListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);
        List<EventListener> registered = list;
        return () -> {
            synchronized (FlutterBoostPlugin.this) {
                registered.remove(listener);
            }
        };
    }

    /** How many native listeners are registered for key. */
    public synchronized int listenerCount(String key) {
        List<EventListener> list = listeners.get(key);
        return list == null ? 0 : list.size();
    }

    /**
     * The Flutter side sends an event on key: every native listener registered for key gets it, in
     * the order they were added.
     */
    public void sendEventToNative(String key, Map<Object, Object> args) {
        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(key);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (EventListener listener : targets) {
            listener.onEvent(key, args);
        }
    }

    void sendEventToFlutter(String key, Map<Object, Object> args) {
        // Only stores the key and a copy of the arguments in the inbox, unlike FlutterBoost, whose
        // plugin passes the event over a channel to the Dart side.
        flutterInbox.add(new AbstractMap.SimpleImmutableEntry<>(key, args == null ? null : new HashMap<>(args)));
    }

    void routeOpened(FlutterBoostRouteOptions options) {
        openedRoutes.add(options);
    }

    void routeClosed(String uniqueId) {
        closedRoutes.add(uniqueId);
    }

    public void onContainerCreated(FlutterViewContainer container) {
        if (!containers.contains(container)) {
            containers.add(container);
        }
    }

    public void onContainerDestroyed(FlutterViewContainer container) {
        containers.remove(container);
    }

    /** Every event the native side sent to Flutter (key, a copy of the arguments), oldest first. */
    public List<Map.Entry<String, Map<Object, Object>>> flutterInbox() {
        return flutterInbox;
    }

    /** Every route FlutterBoost.open was asked for, oldest first. */
    public List<FlutterBoostRouteOptions> openedRoutes() {
        return openedRoutes;
    }

    /** Every unique id FlutterBoost.close was asked for, oldest first. */
    public List<String> closedRoutes() {
        return closedRoutes;
    }

    /** The route stack: the live containers, bottom first. */
    public List<FlutterViewContainer> containers() {
        return containers;
    }
}
