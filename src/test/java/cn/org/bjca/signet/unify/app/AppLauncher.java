/*
 * Runs the app once under Robolectric: servers on fixed local ports, then AppHost starting the
 * app, with a check that /rootPage opened. It then replays the Flutter events from the file named
 * by the launcher.script property, and after each step prints what the app did and which activity
 * is in front. The servers are stopped in finally, whether the run passes, fails or returns early
 * for lack of a script.
 */
package cn.org.bjca.signet.unify.app;

import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app under Robolectric (README: mvn -B -q test -Dtest=AppLauncher [-Dlauncher.script=FILE]):
 * the stand-in server, the manifest's Application, SplashActivity past its splash, then the Flutter
 * side's events of the script, one a line: a channel, a space and the JSON arguments (# starts a
 * comment). After the start and after each event it prints each event the app sent to Flutter, each
 * route opened or closed, and the activity in front.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Drains host.news, so each report shows only what happened since the previous one.
     */
    private static void report(AppHost host, String step) {
        System.out.println("== " + step);
        for (String line : host.news()) {
            System.out.println(line);
        }
        System.out.println("front: " + host.describeFront());
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer().start(7676, 8443, 8082, 8080);
        try {
            // Binding 443 commonly needs extra privileges, so a failure is only reported and the
            // run goes on with the other ports.
            server.start(443);
        } catch (Exception e) {
            System.out.println("stand-in server: port 443 not bound (" + e.getMessage() + ")");
        }
        try {
            AppHost.freshProcess();
            AppHost host = new AppHost();
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            host.launch();
            // Waits for 300 ms of quiet so start-up traffic has settled before the root page is
            // checked.
            host.settle(300);
            assertNotNull("/rootPage did not open", host.lastOpened(NativeRouter.ROOT_PAGE));
            report(host, "start");
            String script = System.getProperty("launcher.script");
            if (script == null || script.isEmpty()) {
                return;
            }
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits at the first space, the channel before it and the JSON after it, so every
                // event line must hold a space.
                int space = line.indexOf(' ');
                host.event(line.substring(0, space), AppHost.args(line.substring(space + 1)));
                host.settle(500);
                report(host, line);
            }
        } finally {
            server.stop();
        }
    }
}
