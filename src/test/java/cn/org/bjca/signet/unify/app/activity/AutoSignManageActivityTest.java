/*
 * Covers auto-sign management, opened by a config-center event for a COSS user who is signed in on
 * the device. The `@Before` step signs in through the COSS API and reads the stored token, and
 * `open` passes that token to the page. A service version above 2.0 shows the on/off switch and
 * the end time; version 2.0 hides the switch and sets a time region instead. Each test changes the
 * server-side `CossStore.User` record and then checks both that record and what the page shows.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;

import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.CollabStore;
import stubserver.CossStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Auto-sign management as the config center's event opens it, for a COSS user signed in on the
 * device, against the stand-in server: on a server above 2.0 the switch and the end time, on an
 * older one the time region.
 */
public class AutoSignManageActivityTest extends AppTestBase {

    /**
     * The server-side record of the user; tests set its auto-sign fields before opening the page
     * and read them after each action.
     */
    private CossStore.User user;
    /**
     * Access token the sign-in left in the device database; `open` passes it as
     * `lanUserInfo.accessToken`.
     */
    private String token;

    /** The user holds a certificate on the device and has signed in, as the LAN login leaves it. */
    @Before
    public void signedIn() {
        // Passing false gives a user whose certificate is usable, unlike the `cossUser(true)` case
        // in the common-event tests.
        user = cossUser(false);
        SignetCossApi api = SignetCossApi.getCossApiInstance(APP_ID, COSS_URL);
        // One-element array so the callback lambda can store the result; `null` means "not called
        // yet", which the await below polls.
        Object[] done = new Object[1];
        api.cossSignChallengePinBackPin(host.front(), user.msspId, PIN, result -> done[0] = result.getErrCode());
        host.await(() -> done[0] != null);
        // The all-zero code is the success code; sign-in must succeed, or the token read next
        // would be missing.
        assertEquals("0x00000000", done[0]);
        token = CoreDataBaseDao.getDaoInstance(host.front()).getInfo(user.msspId, APP_ID, "_TOKEN");
    }

    /**
     * Every test opens the page this way, and the version string decides which layout it shows.
     */
    private AutoSignManageActivity open(String version) throws Exception {
        // `autoSignExpire` 172800 seconds is 48 hours, the furthest end time the page lets the
        // user pick.
        send(NativeRouter.kFlutterConfigCenterPageEvent, new JSONObject().put("type", 3).put("pin", "")
                .put("serviceInfo", new JSONObject().put("baseUrl", COSS_URL).put("serviceId", APP_ID)
                        .put("version", version).put("autoSignExpire", "172800"))
                .put("lanUserInfo", new JSONObject().put("accessToken", token).put("msspID", user.msspId)).toString());
        host.await(() -> host.front() instanceof AutoSignManageActivity);
        // Waits for the page's first server answer, so the switch and labels the caller reads
        // already show the loaded state.
        awaitAnswer();
        return (AutoSignManageActivity) host.front();
    }

    /** The user's tap on the switch. */
    private Switch flip(AutoSignManageActivity page) {
        Switch toggle = page.findViewById(R.id.setting_auto_sign_switch);
        // Marking the switch pressed around the click makes it a user tap; the expired-token test
        // uses `setChecked` without it to set the state quietly.
        toggle.setPressed(true);
        toggle.performClick();
        toggle.setPressed(false);
        return toggle;
    }

    private static String shown(Date end) {
        // Minute precision in the default time zone, so the expected label matches whatever end
        // time the server stored.
        return "当前截止时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(end);
    }

    @Test
    public void theSwitchShowsTheStateTurnsOffAndTurnsOnAfterThePinChallenge() throws Exception {
        user.autoSignStarted = true;
        // Started, with an end two days ahead, so the page must open with the switch on and that
        // date shown.
        user.autoSignEnd = days(2);
        AutoSignManageActivity page = open("2.1");
        Switch toggle = page.findViewById(R.id.setting_auto_sign_switch);
        assertTrue(toggle.isChecked());
        assertEquals(shown(user.autoSignEnd), text(page, R.id.auto_sign_end_time));

        // Turning off needs no PIN: one server answer is enough and the record shows it stopped.
        flip(page);
        awaitAnswer();
        assertFalse(user.autoSignStarted);
        assertEquals("服务中自动签名未开启", text(page, R.id.auto_sign_tip));

        flip(page);
        // Turning on asks for the PIN first; the test waits for the record to change before
        // waiting for the page's answer.
        answerPin(PIN);
        host.await(() -> user.autoSignStarted);
        awaitAnswer();
        long ahead = user.autoSignEnd.getTime() - System.currentTimeMillis();
        // The new end must be about 24 hours ahead: at most 86,400,000 ms, and more than that
        // minus two minutes (86,280,000 ms) to allow for test time.
        assertTrue(ahead > 86280000L && ahead <= 86400000L);
        assertTrue(toggle.isChecked());
        assertEquals(shown(user.autoSignEnd), text(page, R.id.auto_sign_end_time));
        assertEquals("服务中自动签名已开启", text(page, R.id.auto_sign_tip));
    }

    @Test
    public void theEndTimeChangesToAPickedTimeWithinTheLimits() throws Exception {
        user.autoSignStarted = true;
        user.autoSignEnd = days(1);
        AutoSignManageActivity page = open("2.1");

        page.findViewById(R.id.setting_time_choose_ll).performClick();
        // Picking the latest time the page allows, 48 hours, is within the limit, so the server
        // accepts it.
        pickLatest(dialogWith(R.id.timepicker_sure));
        awaitAnswer();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        long ahead = user.autoSignEnd.getTime() - System.currentTimeMillis();
        // Window of 172,800,000 ms (48 h) down to 172,680,000 ms (48 h minus 2 min).
        assertTrue(ahead > 172680000L && ahead <= 172800000L);
        assertEquals(shown(user.autoSignEnd), text(page, R.id.auto_sign_end_time));
        Date set = user.autoSignEnd;

        // now, which is past by the time it is sent; and beyond what the server allows
        page.findViewById(R.id.setting_time_choose_ll).performClick();
        // Confirming without picking sends the current time, which is already past when checked,
        // so the page refuses it before any server call.
        tap(R.id.timepicker_sure);
        assertEquals("请设置未来的时间", ShadowToast.getTextOfLatestToast());
        CollabStore collab = server.server().collab;
        // The server's limit drops to 86,400 s (24 h) while the page still allows 48 h, so the
        // latest pick passes the page and is refused by the server.
        collab.autoSignExpireSeconds = 86400;
        page.findViewById(R.id.setting_time_choose_ll).performClick();
        pickLatest(dialogWith(R.id.timepicker_sure));
        awaitAnswer();
        assertEquals("自动签名截止时间有误", ShadowToast.getTextOfLatestToast());
        // The refused request leaves the end time the first pick set.
        assertEquals(set, user.autoSignEnd);
    }

    @Test
    public void anOlderServerSetsTheTimeRegionAfterThePinChallenge() throws Exception {
        AutoSignManageActivity page = open("2.0");
        // On version 2.0 the switch row is hidden and only the time chooser remains.
        assertEquals(View.GONE, page.findViewById(R.id.rl_auto_sign).getVisibility());

        page.findViewById(R.id.setting_time_choose_ll).performClick();
        Dialog hours = dialogWith(R.id.number_picker_hour);
        ((NumberPicker) hours.findViewById(R.id.number_picker_hour)).setValue(7);
        hours.findViewById(R.id.timepicker_sure).performClick();
        answerPin(PIN);
        // The region starts at 0, so any non-zero value shows the server has stored the choice.
        host.await(() -> user.autoSignTimeRegion != 0);
        awaitAnswer();
        assertEquals(420, user.autoSignTimeRegion);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledPinLeavesItOffAndAnExpiredTokenLogsOut() throws Exception {
        AutoSignManageActivity page = open("2.1");
        Switch toggle = flip(page);
        // `answerPin(null)` cancels the PIN entry; the switch falls back to off and the end label
        // is cleared.
        answerPin(null);
        host.await(() -> !toggle.isChecked());
        assertFalse(user.autoSignStarted);
        assertEquals("", text(page, R.id.auto_sign_end_time));

        user.autoSignStarted = true;
        user.autoSignEnd = days(1);
        toggle.setChecked(true);
        // A token lifetime of 0 makes the stored token expire, so the next server call fails on
        // it.
        server.coss().tokenLifetimeMillis = 0;
        flip(page);
        awaitAnswer();
        // The refused turn-off leaves the user started on the server.
        assertTrue(user.autoSignStarted);
        tap(R.id.btn_ok);
        // Confirming the dialog sends type 1 on the native root-page channel and closes the page.
        assertEquals(1, host.lastSent(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(page.isFinishing());
    }
}
