/*
 * Checks the app's first screen and the Back key on it, driving the app through the shared `host`
 * from `AppTestBase`. The splash should leave exactly one route, `/rootPage`, in front, with one
 * listener on each startup channel and none yet for certificate management. Two Back presses on
 * the root page must close its route, finish it and leave no activity or container. The
 * certificate-management test then shows that opening that page adds its own listener.
 */
package cn.org.bjca.signet.unify.app;

import android.app.Activity;
import android.view.KeyEvent;

import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.activity.application.UnifySignetApplication;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the splash hands over to /rootPage with every startup listener; Back on the root page.
 */
public class StartTest extends AppTestBase {

    /**
     * Channels that must each hold exactly one listener once the splash has handed over; the
     * certificate-management channel is left out because its listener is only added when that page
     * opens.
     */
    private static final String[] STARTUP_CHANNELS = {NativeRouter.kFlutterCommonEvent, NativeRouter.kFlutterRootPageEvent,
            NativeRouter.kFlutterWanLoginPageEvent, NativeRouter.kFlutterFAQPageEvent, NativeRouter.kFlutterLanLoginPageEvent,
            NativeRouter.kFlutterMainTabBarPageEvent, NativeRouter.kFlutterHomePageEvent, NativeRouter.kFlutterMinePageEvent,
            NativeRouter.kFlutterConfigCenterPageEvent, NativeRouter.kFlutterBiolAuthPageEvent,
            NativeRouter.kFlutterDeviceManagePageEvent, NativeRouter.kFlutterRememberPasswordPageEvent,
            NativeRouter.kFlutterServiceConfigPageEvent};

    /**
     * Sends only the key-down half of a Back press; the return value is whether the activity
     * consumed the key.
     */
    private static boolean back(Activity activity) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void splashOpensTheRootPageWithEveryStartupListener() {
        // Confirms the test runs under the app's own Application class, so the startup path
        // checked below is the real one.
        assertTrue(RuntimeEnvironment.getApplication() instanceof UnifySignetApplication);
        assertEquals(1, host.flutter.openedRoutes().size());
        assertEquals("MyFlutterBoostActivity /rootPage", host.describeFront());
        for (String channel : STARTUP_CHANNELS) {
            assertEquals(channel, 1, host.flutter.listenerCount(channel));
        }
        // Zero here and one in the certificate-management test shows that this listener comes with
        // the page, not with startup.
        assertEquals(0, host.flutter.listenerCount(NativeRouter.kFlutterCertificateManagePageEvent));
    }

    @Test
    public void backTwiceOnTheRootPageExits() throws Exception {
        Activity root = host.front();
        // Opens a second Flutter page first, so the test can show that Back from it returns to the
        // same root activity before the exit sequence starts.
        send(NativeRouter.kFlutterCommonEvent, "{\"type\":10017,\"routeName\":\"/FAQPage\"}");
        host.front().onBackPressed();
        host.idle();
        assertEquals(root, host.front());
        // The first Back on the root is consumed and only shows the "press again" toast; the
        // activity stays alive.
        assertTrue(back(root));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(root.isFinishing());

        assertTrue(back(root));
        assertTrue(root.isFinishing());
        // The root route is the first one reported closed, before `idle` lets the finish complete.
        assertEquals(NativeRouter.ROOT_PAGE, host.flutter.closedRoutes().get(0));
        host.idle();
        assertNull(host.front());
        // After exit no Flutter container may remain, otherwise a relaunch would find a stale one.
        assertTrue(host.flutter.containers().isEmpty());
    }

    @Test
    public void certificateManagementOpensWithItsListenerAndKeepsBack() throws Exception {
        // A home-page event of type 0 with `modeType` 3 leads to the certificate-management route,
        // and `modeType` reaches its arguments unchanged.
        send(NativeRouter.kFlutterHomePageEvent, "{\"type\":0,\"modeType\":3}");

        assertEquals(3, host.lastOpened(NativeRouter.CERT_MANAGE_PAGE).arguments().get("modeType"));
        assertEquals(1, host.flutter.listenerCount(NativeRouter.kFlutterCertificateManagePageEvent));
        Activity page = host.front();
        assertTrue(page instanceof MyFlutterBoostActivity);
        // Back is consumed on this page, but unlike on the root it neither finishes the page nor
        // leads toward exit.
        assertTrue(back(page));
        assertFalse(page.isFinishing());
    }
}
