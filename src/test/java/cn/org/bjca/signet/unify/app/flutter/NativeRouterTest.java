/*
 * Checks NativeRouter directly against a real FlutterBoost setup instead of the AppTestBase
 * fixture. setUp installs a FlutterBoostDelegate whose pushFlutterRoute starts a
 * FlutterBoostActivity for the route from FlutterBoost's current activity. It then starts a plain
 * Activity so that current activity exists. The tests show that open starts at most one container
 * per NativeRouter.DELAY window and that close finishes it. They also show that events for Flutter
 * land in the plugin's flutterInbox under their channel name.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.org.bjca.signet.unify.app.AppHost;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostPlugin;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeRouterTest {

    private Application application;
    private FlutterBoostPlugin plugin;

    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        application = RuntimeEnvironment.getApplication();
        // the delegate UnifySignetApplication gives FlutterBoost, over the plain container class
        FlutterBoost.instance().setup(application, new FlutterBoostDelegate() {
            @Override
            public void pushNativeRoute(FlutterBoostRouteOptions options) {
            }

            @Override
            public void pushFlutterRoute(FlutterBoostRouteOptions options) {
                // The container gets a transparent background and keeps the cached engine when it
                // finishes. Its uniqueId and url come from the route options, which, as the
                // getUniqueId check shows, both hold the page name.
                Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(FlutterBoostActivity.class)
                        .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                        .destroyEngineWithActivity(false)
                        .uniqueId(options.uniqueId())
                        .url(options.pageName())
                        .urlParams(options.arguments())
                        .build(FlutterBoost.instance().currentActivity());
                FlutterBoost.instance().currentActivity().startActivity(intent);
            }
        }, engine -> engine.getPlugins());
        plugin = FlutterBoost.instance().getPlugin();
        // Starting a plain Activity gives FlutterBoost a current activity for pushFlutterRoute to
        // build its intent from and launch with.
        Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void openStartsOneContainerPerSecondAndCloseFinishesIt() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("type", 1);
        assertTrue(NativeRouter.open(NativeRouter.MINE_PAGE, args));
        // An open right after the first is refused. It returns false, currentPage stays MINE_PAGE,
        // and only one activity start is recorded.
        assertFalse(NativeRouter.open(NativeRouter.FAQ_PAGE));
        assertEquals(NativeRouter.MINE_PAGE, NativeRouter.currentPage);

        Intent started = shadowOf(application).getNextStartedActivity();
        assertNull(shadowOf(application).getNextStartedActivity());
        FlutterBoostActivity container = Robolectric.buildActivity(FlutterBoostActivity.class, started).setup().get();
        assertEquals(NativeRouter.MINE_PAGE, container.getUrl());
        assertEquals(NativeRouter.MINE_PAGE, container.getUniqueId());
        assertEquals(args, container.getUrlParams());
        // getContext returns the running container, so router calls made afterwards act on that
        // activity.
        assertSame(container, NativeRouter.getContext());

        // Waiting NativeRouter.DELAY milliseconds lets the next open through and starts a second
        // container for the FAQ page.
        Thread.sleep(NativeRouter.DELAY);
        assertTrue(NativeRouter.open(NativeRouter.FAQ_PAGE));
        assertEquals(NativeRouter.FAQ_PAGE,
                shadowOf(application).getNextStartedActivity().getStringExtra(FlutterBoostActivity.EXTRA_URL));

        // close finishes the container and removes it from the plugin's container list.
        NativeRouter.close(NativeRouter.MINE_PAGE);
        assertTrue(container.isFinishing());
        assertFalse(plugin.containers().contains(container));
    }

    @Test
    public void eventsGoToFlutterOnTheirChannels() {
        Map<Object, Object> data = new HashMap<>();
        data.put("msg", "hi");
        NativeRouter.sendCommonEventToFlutter(5, data);
        // The last inbox entry is the message just sent. Its key is the channel name and its value
        // is the message map, holding type and data for common events.
        Map.Entry<String, Map<Object, Object>> sent = plugin.flutterInbox().get(plugin.flutterInbox().size() - 1);
        assertEquals(NativeRouter.kNativeCommonEvent, sent.getKey());
        assertEquals(5, sent.getValue().get("type"));
        assertEquals(data, sent.getValue().get("data"));

        // Sending with only a channel name delivers an empty map on that channel.
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent);
        sent = plugin.flutterInbox().get(plugin.flutterInbox().size() - 1);
        assertEquals(NativeRouter.kNativeRootPageEvent, sent.getKey());
        assertEquals(Collections.emptyMap(), sent.getValue());
    }
}
