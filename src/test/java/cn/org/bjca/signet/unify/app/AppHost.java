/*
 * Drives the app under Robolectric as a device's host would. freshProcess clears the static state
 * earlier tests left behind, and launch starts the launcher intent. idle loops the main looper: it
 * turns each intent the app started into a built activity, pausing the one below, and tears down
 * finished ones, handing results back to their callers. The screens list is the back stack that
 * startNext, retireFinished and top share, and only its last entry is ever resumed. news keeps
 * read cursors into the plugin's inbox and route lists so each call reports only new entries.
 * await and settle wrap idle for work on other threads.
 */
package cn.org.bjca.signet.unify.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.util.DeviceUtil;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.database.CossDatabaseHelper;
import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.flutter.RootPage;
import cn.org.bjca.signet.unify.app.flutter.wan.FAQFlutterPage;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

import com.google.gson.Gson;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostPlugin;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.ListenerRemover;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServerRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app under Robolectric, what the system and the Flutter engine do on
 * a device: a fresh process, the launcher activity, each activity the app starts built from its
 * intent (the one below paused, a result handed back to its caller, finished ones destroyed), and
 * the Flutter side's events played on the main looper. It reads what the app sent to Flutter.
 */
public class AppHost {

    /**
     * One entry of the activity stack. caller is the activity that was in front when this one
     * started (null for the launcher), and requestCode is -1 when it was not started for a result.
     * resumed decides whether the screen must be paused before it is stopped, or resumed when it
     * becomes the top again.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean resumed;
    }

    /**
     * Taken once at construction from the FlutterBoost singleton; lastSent, lastOpened, news and
     * settle all read its recorded inbox and route lists.
     */
    public final FlutterBoostPlugin flutter = FlutterBoost.instance().getPlugin();
    /** The intents the app sent outside itself (camera, gallery, browser, other apps), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The back stack in start order; the last entry is the top.
     */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * How many inbox entries, opened routes and closed routes news has already reported; news
     * reports only entries at or past these indexes.
     */
    private int inboxRead, openedRead, closedRead;

    /**
     * Forgets what an earlier test left in the JVM as a new process would: the pages' singletons and
     * listener removers, the open throttles, the loading dialog, the COSS database, the Signet core's
     * call state and click guard; installs the keystore stand-in as the platform does.
     */
    public static void freshProcess() throws Exception {
        // The classes whose static fields get cleared: the container activity, AndroidUtils and
        // every class compiled into the flutter package and its subpackages.
        List<Class<?>> classes = new ArrayList<>();
        classes.add(MyFlutterBoostActivity.class);
        classes.add(AndroidUtils.class);
        // Finds the compiled flutter package on disk through NativeRouter's own class file, so the
        // classes must be loaded from a directory for toURI to give a file path.
        File flutterDir = new File(NativeRouter.class.getResource("NativeRouter.class").toURI()).getParentFile();
        collect(flutterDir, "cn.org.bjca.signet.unify.app.flutter", classes);
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only mutable statics are touched; final ones are left as they are.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> kind = field.getType();
                // Clears only fields that hold an instance of the class itself, a listener remover
                // or a dialog. Other statics such as strings and counters keep their values, which
                // is why currentPage and the throttles are reset by hand below.
                if (kind == type || kind == ListenerRemover.class || Dialog.class.isAssignableFrom(kind)) {
                    field.set(null, null);
                }
            }
        }
        // currentPage is a String, so the loop above leaves it alone; it is set to empty rather
        // than null.
        NativeRouter.currentPage = "";
        throttlesPassed();
        // These two singletons live outside the scanned package, so they are reached by field name
        // and nulled so an earlier test's instances are not carried over.
        for (Field field : new Field[]{CossDatabaseHelper.class.getDeclaredField("instance"),
                CoreDataBaseDao.class.getDeclaredField("dataBaseDao")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // The chained assignment sets all four flags to false.
        CallStateFlags.calling = CallStateFlags.operating = CallStateFlags.resultReturned = CallStateFlags.callFailed = false;
        AndroidKeyStoreProvider.install();
    }

    /**
     * Walks dir recursively. A subdirectory extends pkg with its name, and a .class file gives pkg
     * plus the file name without its six-character extension, e.g. RootPage.class gives
     * cn.org.bjca.signet.unify.app.flutter.RootPage. Inner classes such as Outer$1.class are
     * loaded the same way, so their statics are cleared too.
     */
    private static void collect(File dir, String pkg, List<Class<?>> classes) throws Exception {
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, pkg + "." + name, classes);
            } else if (name.endsWith(".class")) {
                classes.add(Class.forName(pkg + "." + name.substring(0, name.length() - 6)));
            }
        }
    }

    /**
     * As if the user took a second before the next tap: the app's one-open-a-second throttles (they
     * read the wall clock, which Robolectric does not run) let the next open through.
     */
    public static void throttlesPassed() throws Exception {
        // Each listed class must declare a static lastClickTime, or getDeclaredField throws
        // NoSuchFieldException. Setting it to 0 places the last tap at the epoch, so a check of
        // elapsed time against the current time lets the next open through.
        for (Class<?> type : new Class<?>[]{NativeRouter.class, AndroidUtils.class, DeviceUtil.class,
                RootPage.class, FAQFlutterPage.class}) {
            Field field = type.getDeclaredField("lastClickTime");
            field.setAccessible(true);
            field.set(null, 0L);
        }
    }

    /**
     * Launches the launcher activity (SplashActivity), runs the main looper past the splash delay
     * and builds what it started: the /rootPage container.
     */
    public void launch() {
        // Resolves the launcher from the manifest instead of naming the activity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // No caller and request code -1, so no result is delivered when the splash finishes.
        start(launcher, null, -1);
        // 1500 ms of looper time lets the splash's delayed start come due, and after then builds
        // the activity it started.
        after(1500);
    }

    /** Lets millis pass on the main looper's clock (delayed posts come due), then idles. */
    public void after(long millis) {
        // idleFor advances the paused main looper's clock and runs each post that comes due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * Runs the main looper's due work, builds each activity the app started and retires each that
     * finished, until nothing more changes. Returns at once; work on other threads is not awaited.
     */
    public void idle() {
        // Starts true so the loop runs at least once.
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes both steps run every round. Retiring can resume a
            // screen that then starts another, and starting one can run code that finishes
            // another. The loop ends only after a round in which neither step changed anything.
            changed = retireFinished() | startNext();
        }
    }

    /**
     * Steps the host (idle, then a short wait for other threads) until done holds; fails after 10 s.
     */
    public void await(BooleanSupplier done) {
        // Each poll idles first, so work that other threads posted to the main looper runs before
        // done is checked.
        StubServerRule.await(() -> {
            idle();
            return done.getAsBoolean();
        });
    }

    /**
     * Lets the app work, fake time keeping up with real time, until nothing new happened for
     * quietMillis (at most 20 s): for a run where what will come is not known in advance.
     */
    public void settle(long quietMillis) {
        // Bounded by the wall clock: at most 20 s in all, and it stops once quietMillis of real
        // time pass without a change.
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // -1 matches no real count, so the first round always counts as a change and restarts the
        // quiet period.
        int seen = -1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMillis) {
            // 10 ms of looper time per round, matched by the 10 ms real sleep below, keeps fake
            // time roughly in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
            // A single count over three lists, e.g. two inbox entries, one route and one screen
            // give 4; a new event makes 5 and restarts the quiet period.
            int now = flutter.flutterInbox().size() + flutter.openedRoutes().size() + screens.size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the run as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The Flutter side sends args on channel (a second after the last tap); the host then idles.
     */
    public void event(String channel, Map<Object, Object> args) throws Exception {
        // Throttles are reset first so the event is not dropped as a second tap within a second of
        // the last one.
        throttlesPassed();
        flutter.sendEventToNative(channel, args);
        idle();
    }

    /** The event's arguments as the Flutter codec gives them: maps as HashMap, whole numbers as Integer (Long when large). */
    public static Map<Object, Object> args(String json) throws Exception {
        // value converts recursively: a JSONObject becomes a HashMap and a JSONArray an ArrayList,
        // while numbers, strings and booleans are passed on as org.json parsed them.
        return map(new JSONObject(json));
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            return map((JSONObject) json);
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        // The JSONObject.NULL sentinel becomes Java null, so handlers see a missing value rather
        // than the sentinel object.
        return json == JSONObject.NULL ? null : json;
    }

    private static Map<Object, Object> map(JSONObject json) throws Exception {
        // Keys stay Strings even though the map is typed Object to Object.
        Map<Object, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, value(json.get(key)));
        }
        return map;
    }

    /** The latest event the app sent to Flutter on channel, or null. */
    public Map<Object, Object> lastSent(String channel) {
        // Searches from the end so the most recent matching event wins; lastOpened does the same
        // for routes.
        List<Map.Entry<String, Map<Object, Object>>> inbox = flutter.flutterInbox();
        for (int i = inbox.size() - 1; i >= 0; i--) {
            if (inbox.get(i).getKey().equals(channel)) {
                return inbox.get(i).getValue();
            }
        }
        return null;
    }

    /** The latest route opened with pageName, or null. */
    public FlutterBoostRouteOptions lastOpened(String pageName) {
        List<FlutterBoostRouteOptions> routes = flutter.openedRoutes();
        for (int i = routes.size() - 1; i >= 0; i--) {
            if (routes.get(i).pageName().equals(pageName)) {
                return routes.get(i);
            }
        }
        return null;
    }

    /** The resumed activity. */
    public Activity front() {
        // Comes from FlutterBoost's own tracking of the current activity, not from screens, and
        // can be null, as describeFront allows.
        return FlutterBoost.instance().currentActivity();
    }

    /** The front activity's class, and its route when it is a Flutter container. */
    public String describeFront() {
        Activity front = front();
        if (front == null) {
            return "none";
        }
        String name = front.getClass().getSimpleName();
        // A Flutter container adds its url after the class name, so routes in the same container
        // class can be told apart.
        return front instanceof FlutterBoostActivity ? name + " " + ((FlutterBoostActivity) front).getUrl() : name;
    }

    /** What the app did since the last call: events sent to Flutter, routes opened and closed, one a line. */
    public List<String> news() {
        List<String> lines = new ArrayList<>();
        Gson gson = new Gson();
        List<FlutterBoostRouteOptions> opened = flutter.openedRoutes();
        // Each loop moves its cursor to the end of its list, so the next call starts after the
        // last line reported. Lines are grouped as opened, closed, then inbox, not interleaved by
        // time.
        for (; openedRead < opened.size(); openedRead++) {
            lines.add("route opened: " + opened.get(openedRead).pageName() + " " + json(gson, opened.get(openedRead).arguments()));
        }
        List<String> closed = flutter.closedRoutes();
        for (; closedRead < closed.size(); closedRead++) {
            lines.add("route closed: " + closed.get(closedRead));
        }
        List<Map.Entry<String, Map<Object, Object>>> inbox = flutter.flutterInbox();
        for (; inboxRead < inbox.size(); inboxRead++) {
            lines.add("to Flutter: " + inbox.get(inboxRead).getKey() + " " + json(gson, inbox.get(inboxRead).getValue()));
        }
        return lines;
    }

    private static String json(Gson gson, Object value) {
        try {
            // If Gson throws a RuntimeException, the value's toString is used instead, so a report
            // never fails on an odd value.
            return gson.toJson(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    /** Builds the next activity the app started, pausing the one below. */
    private boolean startNext() {
        // Takes started intents one per call, oldest first; idle keeps calling until none remain.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        // Null when no for-result start is pending, in which case the request code is -1.
        ShadowActivity.IntentForResult forResult = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        // front() at this point is the activity that made the start, recorded as the caller that
        // receives its result.
        start(intent, front(), forResult == null ? -1 : forResult.requestCode);
        return true;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type;
        try {
            // An implicit intent has no component, so getComponent gives null and throws here.
            // That exception, or a class not on the classpath, records the intent in outside
            // instead of building it.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            System.out.println("started outside the app: " + intent);
            outside.add(intent);
            return;
        }
        Screen below = top();
        // Only a resumed screen is paused, so one already paused is never paused twice.
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Screen screen = new Screen();
        screen.intent = intent;
        screen.caller = caller;
        screen.requestCode = requestCode;
        screens.add(screen);
        // setup drives the new activity through create, start and resume in one call.
        screen.controller = Robolectric.buildActivity(type, intent).setup();
        screen.resumed = true;
    }

    private Screen top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Destroys the activities that finished, handing a result to its caller, and resumes the new top. */
    private boolean retireFinished() {
        boolean changed = false;
        // Iterates over a copy because finished screens are removed from the list inside the loop.
        for (Screen screen : new ArrayList<>(screens)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            changed = true;
            screens.remove(screen);
            // A finished screen that is still resumed is paused before stop, keeping the lifecycle
            // order.
            if (screen.resumed) {
                screen.controller.pause();
            }
            screen.controller.stop().destroy();
            // Only a screen started for a result, with a known caller, delivers one: the caller
            // receives the original intent with the finished activity's result code and data.
            if (screen.requestCode >= 0 && screen.caller != null) {
                shadowOf(screen.caller).receiveResult(screen.intent,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
        }
        Screen top = top();
        // Resumes the new top only when something was removed and the top is paused, e.g. after
        // the top finishes, the screen below it comes back.
        if (changed && top != null && !top.resumed) {
            top.controller.resume();
            top.resumed = true;
        }
        return changed;
    }
}
