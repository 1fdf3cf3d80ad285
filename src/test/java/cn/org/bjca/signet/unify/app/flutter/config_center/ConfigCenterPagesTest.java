/*
 * Exercises the configuration center and the pages it opens by sending JSON on their Flutter
 * channels and then checking native replies, dialogs, opened activities and stored preferences.
 * The mine page event opens the center, whose event types map onto the pages or, for type 3, onto
 * the auto-sign screen. A second server rule on port 8080 serves the "Dev" environment, so a
 * service switch can be proven by reaching that server afterwards. Device, PIN and biometric tests
 * cover both the COSS user and the SignetStore user, including failures that show a dialog and
 * send no reply.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;

import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.activity.AutoSignManageActivity;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.List;
import java.util.Map;

import stubserver.CossStore;
import stubserver.SignetStore;
import stubserver.StubServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The configuration center and its pages (service settings, devices, remembered PIN, biometrics),
 * whose listeners the mine page registers at the start, against the stand-in server.
 */
public class ConfigCenterPagesTest extends AppTestBase {

    /**
     * Channel names that Flutter sends events on; replies are read back on the matching
     * kNative...Event names.
     */
    private static final String CONFIG = NativeRouter.kFlutterConfigCenterPageEvent;
    private static final String SERVICE_CONFIG = NativeRouter.kFlutterServiceConfigPageEvent;
    private static final String DEVICE = NativeRouter.kFlutterDeviceManagePageEvent;
    private static final String REMEMBER = NativeRouter.kFlutterRememberPasswordPageEvent;
    private static final String BIOL = NativeRouter.kFlutterBiolAuthPageEvent;

    /** The Signet test environment ("Dev" in the service settings). */
    @Rule
    public StubServerRule dev = new StubServerRule(8080);

    @Test
    public void configCenterOpensItsPagesAndTheAutoSignScreen() throws Exception {
        send(NativeRouter.kFlutterMinePageEvent, "{\"type\":2}");
        assertNotNull(host.lastOpened(NativeRouter.CONFIG_CENTER_PAGE));
        // Indexed by event type; index 3 is null because type 3 opens the auto-sign activity
        // instead of a page, which is why the loop skips 3.
        String[] pages = {NativeRouter.SERVICE_CONFIG_PAGE, NativeRouter.BIOL_AUTH_PAGE, NativeRouter.DEVICE_MANAGE_PAGE, null,
                NativeRouter.REMEMBER_PASSWORD_PAGE};
        for (int type : new int[]{0, 1, 2, 4}) {
            send(CONFIG, "{\"type\":" + type + "}");
            assertEquals(pages[type], NativeRouter.currentPage);
        }

        // Type 3 flattens serviceInfo, lanUserInfo and the pin into string extras under the same
        // keys, msspID's capitals included.
        send(CONFIG, "{\"type\":3,\"pin\":\"" + PIN + "\",\"serviceInfo\":{\"baseUrl\":\"" + COSS_URL + "\",\"serviceId\":\""
                + APP_ID + "\",\"version\":\"2.1\",\"autoSignExpire\":\"86400\"},"
                + "\"lanUserInfo\":{\"accessToken\":\"TOKEN-1\",\"msspID\":\"U1\"}}");
        Activity autoSign = host.front();
        assertTrue(autoSign instanceof AutoSignManageActivity);
        String[][] extras = {{"baseUrl", COSS_URL}, {"serviceId", APP_ID}, {"version", "2.1"}, {"autoSignExpire", "86400"},
                {"accessToken", "TOKEN-1"}, {"msspID", "U1"}, {"pin", PIN}};
        for (String[] extra : extras) {
            assertEquals(extra[1], autoSign.getIntent().getStringExtra(extra[0]));
        }
    }

    /**
     * Every switch replies on the common channel with type 10000 and stores the chosen env under
     * SERVER_ENV; the returned data holds the addresses for that env.
     */
    private Map<?, ?> switchTo(String env) throws Exception {
        send(SERVICE_CONFIG, "{\"type\":0,\"env\":\"" + env + "\"}");
        Map<Object, Object> reply = reply(NativeRouter.kNativeCommonEvent);
        assertEquals(10000, reply.get("type"));
        assertEquals(env, AppShareUtil.getInfo(host.front(), "SERVER_ENV"));
        return (Map<?, ?>) reply.get("data");
    }

    @Test
    public void serviceConfigPointsTheSignetSdkAtTheChosenService() throws Exception {
        Map<?, ?> devData = switchTo("Dev");
        assertEquals("Dev", devData.get("explain"));
        assertEquals("https://server-dev.example:7676/ASMSServer", devData.get("baseUrl"));
        assertEquals("YOUR_DEV_APP_ID", devData.get("appId"));
        assertEquals("http://sdk-dev.example:8080/MSSPServer/", devData.get("signetSdkUrl"));
        assertEquals("https://cloud-test.example:8082", devData.get("signetCloudUrl"));
        assertEquals("/handCertApi", devData.get("signetCloudH5Prefix"));
        // Getting a certificate from the Dev rule's store shows the SDK now talks to the port 8080
        // server.
        assertNotNull(signetUser(dev.server().signet).cert);

        Map<?, ?> onlineData = switchTo("Online");
        assertEquals("https://sdk-prod.example:8443/MSSPServer/", onlineData.get("signetSdkUrl"));
        assertEquals("YOUR_ONLINE_APP_ID", onlineData.get("appId"));
        // Switching to Online writes its signetSdkUrl into the SDK's SERV_URL preference.
        assertEquals("https://sdk-prod.example:8443/MSSPServer/", PrefUtil.getValue(host.front(), "SERV_URL"));
        // "Test" returns empty data and leaves SERV_URL where Online put it.
        assertTrue(switchTo("Test").isEmpty());
        assertEquals("https://sdk-prod.example:8443/MSSPServer/", PrefUtil.getValue(host.front(), "SERV_URL"));
    }

    @Test
    public void deviceManageListsAndDeletesTheUsersDevices() throws Exception {
        SignetStore.User user = signetUser(server.server().signet);
        // The list then has two entries, so the user already had one device and the added one
        // comes second.
        user.devices.put("OLD-PHONE", 1L);
        send(DEVICE, "{\"type\":0,\"msspId\":\"" + user.msspId + "\"}");
        Map<Object, Object> list = reply(NativeRouter.kNativeDeviceManagePageEvent);
        assertEquals(0, list.get("type"));
        List<?> devices = (List<?>) ((Map<?, ?>) list.get("data")).get("deviceList");
        assertEquals(2, devices.size());
        assertEquals("OLD-PHONE", ((Map<?, ?>) devices.get(1)).get("deviceId"));

        // A successful delete replies type 1 with empty data and removes the device from the
        // store.
        String delete = "{\"type\":1,\"msspId\":\"" + user.msspId + "\",\"deviceId\":\"OLD-PHONE\"}";
        send(DEVICE, delete);
        Map<Object, Object> deleted = reply(NativeRouter.kNativeDeviceManagePageEvent);
        assertEquals(1, deleted.get("type"));
        assertEquals("", deleted.get("data"));
        assertFalse(user.devices.containsKey("OLD-PHONE"));

        // Deleting the same device again only shows a dialog, so the reply count stays at two.
        send(DEVICE, delete);
        dialogSaying("设备不存在");
        assertEquals(2, sentCount(NativeRouter.kNativeDeviceManagePageEvent));
    }

    @Test
    public void rememberPasswordHandsBackThePinTheUserTyped() throws Exception {
        CossStore.User user = cossUser(false);
        // Type 0 covers the COSS user, whose fields lan(user) splices in, and the reply hands back
        // whatever PIN was typed into the prompt.
        send(REMEMBER, "{\"type\":0," + lan(user) + "}");
        answerPin(PIN);
        Map<Object, Object> lan = reply(NativeRouter.kNativeRememberPasswordPageEvent);
        assertEquals(0, lan.get("type"));
        assertEquals(PIN, ((Map<?, ?>) lan.get("data")).get("pin"));
        send(REMEMBER, "{\"type\":0," + lan(user) + "}");
        // A wrong PIN gives only a dialog and no reply, which the final count of 2 confirms.
        answerPin("000000");
        dialogSaying("PIN码错误");

        SignetStore.User wan = signetUser(server.server().signet);
        send(REMEMBER, "{\"type\":1,\"msspId\":\"" + wan.msspId + "\"}");
        answerPin(SIGNET_PIN);
        assertEquals(SIGNET_PIN, ((Map<?, ?>) reply(NativeRouter.kNativeRememberPasswordPageEvent).get("data")).get("pin"));
        assertEquals(2, sentCount(NativeRouter.kNativeRememberPasswordPageEvent));
    }

    /**
     * Compares the reply type as a string so any numeric type matches, and returns the reply's
     * switchState.
     */
    private Object biol(String json, String replies) throws Exception {
        send(BIOL, json);
        Map<Object, Object> reply = reply(NativeRouter.kNativeBiolAuthPageEvent);
        assertEquals(replies, String.valueOf(reply.get("type")));
        return ((Map<?, ?>) reply.get("data")).get("switchState");
    }

    @Test
    public void biolAuthReadsAndSwitchesTheFingerprintOfEitherCertificate() throws Exception {
        CossStore.User user = cossUser(false);
        assertEquals(false, biol("{\"type\":0," + lan(user) + "}", "0"));
        assertEquals(true, biol("{\"type\":2,\"switchState\":true,\"pin\":\"" + PIN + "\"," + lan(user) + "}", "1"));
        assertEquals(true, biol("{\"type\":0," + lan(user) + "}", "0"));
        // Turning the switch off is accepted with an empty PIN, while turning it on needs the
        // right PIN and a valid certificate.
        assertEquals(false, biol("{\"type\":2,\"switchState\":false,\"pin\":\"\"," + lan(user) + "}", "1"));
        send(BIOL, "{\"type\":2,\"switchState\":true,\"pin\":\"000000\"," + lan(user) + "}");
        dialogSaying("PIN码错误");
        user.certExpiry = days(-1);
        send(BIOL, "{\"type\":2,\"switchState\":true,\"pin\":\"" + PIN + "\"," + lan(user) + "}");
        dialogSaying("证书已过期，操作失败。");
        // Both failed attempts above leave the switch off.
        assertEquals(false, biol("{\"type\":0," + lan(user) + "}", "0"));

        // The Signet fingerprint path needs detected hardware and one enrolled fingerprint, set
        // through Robolectric's shadow.
        ShadowFingerprintManager fingerprints = Shadow.extract(host.front().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        SignetStore.User wan = signetUser(server.server().signet);
        assertEquals(false, biol("{\"type\":1,\"msspId\":\"" + wan.msspId + "\"}", "0"));
        // Type 3 switches the Signet fingerprint; the change is only replied after the
        // confirmation dialog's positive button is clicked.
        send(BIOL, "{\"type\":3,\"switchState\":true,\"pin\":\"" + SIGNET_PIN + "\",\"msspId\":\"" + wan.msspId + "\"}");
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(true, ((Map<?, ?>) reply(NativeRouter.kNativeBiolAuthPageEvent).get("data")).get("switchState"));
        assertEquals(true, biol("{\"type\":1,\"msspId\":\"" + wan.msspId + "\"}", "0"));
    }
}
