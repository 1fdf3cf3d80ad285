/*
 * Drives the student screens end to end under Robolectric. Each test seeds the collaboration
 * store, then sends the root page event that opens StudentActivity. It taps views and checks the
 * screens, dialogs and toasts that result, and also the store records the server changed. The
 * helpers chain the navigation: enter reaches the home, while scan, openList, visitList,
 * authorizePage and pickUser build on it. awaitAnswer follows almost every action so assertions
 * run only after the server's reply has been applied. The fields are set anew before each test and
 * shared by the helpers. assertLoggedOut fixes what a logout means here: root event type 1, a
 * finishing screen and an emptied stored token.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import cn.org.bjca.signet.unify.app.AppTestBase;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.view.UpdatePasswordDialog;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import stubserver.CollabStore;
import stubserver.CossStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The student's screens as the root page's student event opens them, against the stand-in
 * collaboration server: the home with the authorization in use, proxy signing by QR, the password
 * change, the authorization list and a new authorization to a department user.
 */
public class StudentScreensTest extends AppTestBase {

    /**
     * Shared by the student and the department users, so the authorization page's name search
     * offers them. A user added to any other department is left out, as the test at 309 checks.
     */
    private static final String DEPARTMENT = "财务处";

    private CollabStore collab;
    private CollabStore.Student student;
    private CossStore.User teacher;

    @Before
    public void backOffice() {
        // Everything a test adds to this store is what the app's requests see, and the assertions
        // read the same objects back.
        collab = server.server().collab;
        student = collab.addStudent("王五", "13900000005", "abc123", DEPARTMENT);
        // The nanoTime suffix keeps user ids distinct when one test adds several users.
        teacher = server.coss().addUser("AC-" + System.nanoTime(), "李老师", "13800000002");
        collab.addDepartmentUser(DEPARTMENT, teacher);
    }

    /**
     * Builds serviceInfo. JSONObject.put with a null value removes the key, so service(null, ...)
     * sends no version at all. authorizeExpire is in seconds: 86400 is one day.
     */
    private static JSONObject service(String version, String policy) throws Exception {
        return new JSONObject().put("baseUrl", COSS_URL).put("serviceUrl", COSS_URL + "/mobile/v1/getServiceInfo")
                .put("version", version).put("passwordComplexity", policy).put("authorizeExpire", "86400");
    }

    /** The student signs in on the Flutter side, which sends the root page the student event. */
    private StudentActivity enter(JSONObject service, String passwordComplex) throws Exception {
        // Logs in against the store first, so the token placed in studentInfo is one the server
        // accepts until tokenLifetimeMillis says otherwise.
        String token = collab.login(student.mobile, student.password);
        send(NativeRouter.kFlutterRootPageEvent, new JSONObject().put("type", 0).put("modeType", 4).put("serviceInfo", service)
                .put("studentInfo", new JSONObject().put("name", student.name).put("mobile", student.mobile)
                        .put("accessToken", token).put("passwordComplex", passwordComplex)).toString());
        // Waits for the home, then for its first requests to be answered, before handing it back.
        host.await(() -> host.front() instanceof StudentActivity);
        awaitAnswer();
        return (StudentActivity) host.front();
    }

    private StudentActivity enter() throws Exception {
        // Version 2.1 with the simple policy and an empty passwordComplex, so no password change
        // is forced on entry.
        return enter(service("2.1", "simple"), "");
    }

    /** Taps scan-sign and shows the scanner's camera a QR code holding text. */
    private void scan(StudentActivity home, String text) throws Exception {
        home.findViewById(R.id.ll_scan_sign).performClick();
        // scanQr returns the confirmation text, which names the authorizer in use. The helper
        // therefore only fits tests where the teacher's authorization is the current one.
        assertEquals("即将代用 李老师 授权的证书\n进行扫码签名", scanQr(text));
        awaitAnswer();
    }

    /** Taps the home's authorization list entry; the list, once it has loaded. */
    private Activity openList(StudentActivity home) {
        home.findViewById(R.id.ll_accredit_manage).performClick();
        host.await(() -> host.front() instanceof StudentAuthorizationManage);
        awaitAnswer();
        return host.front();
    }

    /** To the authorization list and back to the home, once each has loaded. */
    private void visitList(StudentActivity home) {
        openList(home).findViewById(R.id.iv_manage_back).performClick();
        // Compares identity, so this holds only once the same home instance is in front again.
        host.await(() -> host.front() == home);
        awaitAnswer();
    }

    private void assertLoggedOut(Activity screen) {
        assertEquals(1, host.lastSent(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(screen.isFinishing());
        // Logout empties the token stored under STUDENT_TOKEN, not just the screen.
        assertEquals("", AppShareUtil.getInfo(screen, "STUDENT_TOKEN"));
    }

    @Test
    public void homeShowsTheAuthorizationInUseAndSwitchesToAnother() throws Exception {
        CossStore.User head = server.coss().addUser("AC-" + System.nanoTime(), "赵主任", "13800000003");
        collab.authorize(student, teacher, days(2));
        CollabStore.Authorization second = collab.authorize(student, head, days(5));
        collab.ask(student, head, days(9));
        StudentActivity home = enter();

        assertEquals("欢迎, 王五", text(home, R.id.student_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_authorization_student).getVisibility());
        assertEquals("正在使用 李老师 的授权", text(home, R.id.tv_receive_auth));

        home.findViewById(R.id.ll_student_qiehuan).performClick();
        awaitAnswer();
        Dialog authorizers = dialogWith(R.id.rv_authorizer_list);
        RecyclerView rows = authorizers.findViewById(R.id.rv_authorizer_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 1 is the second grant. Picking it closes the dialog and shows that grant's end time.
        rows.getChildAt(1).findViewById(R.id.ll_item_name_phone).performClick();
        assertFalse(authorizers.isShowing());
        // Same pattern the screen uses, so the text compares exactly to the second.
        String end = "有效截至时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(second.endTime);
        assertEquals(end, text(home, R.id.tv_receive_auth_time));

        // the choice outlives a visit to the authorization list
        visitList(home);
        assertEquals("正在使用 赵主任 的授权", text(home, R.id.tv_receive_auth));
        assertEquals(end, text(home, R.id.tv_receive_auth_time));
    }

    @Test
    public void scanSignsTheAuthorizersJobOnTheirBehalf() throws Exception {
        CollabStore.Authorization granted = collab.authorize(student, teacher, days(2));
        // The job belongs to the teacher's msspId, so signing it needs the teacher's
        // authorization.
        CossStore.SignJob job = server.coss().addSignJob(teacher.msspId, "代签合同".getBytes(StandardCharsets.UTF_8));
        StudentActivity home = enter();

        scan(home, job.id);
        assertEquals("签名成功", message(dialogWith(R.id.message)));
        // A signed job is recorded on the authorization used, by job id.
        assertEquals(Collections.singletonList(job.id), granted.signedJobs);
        assertNotNull(job.signature);
    }

    @Test
    public void scanningUnderAnExpiredAuthorizationIsRefusedAndAnExpiredTokenLogsOut() throws Exception {
        CollabStore.Authorization granted = collab.authorize(student, teacher, days(2));
        CossStore.SignJob job = server.coss().addSignJob(teacher.msspId, "代签合同".getBytes(StandardCharsets.UTF_8));
        StudentActivity home = enter();

        // Ends the grant one second ago while the home still holds it as valid, so the refusal
        // comes from the server at signing time.
        granted.endTime = new Date(System.currentTimeMillis() - 1000);
        scan(home, job.id);
        assertEquals("授权已过期，请重新申请", message(dialogWith(R.id.message)));
        assertNull(job.signature);
        // Dismisses the message so later dialogs are the ones found.
        tap(R.id.btn_ok);

        // renewed, and the list reloaded on the way back from the authorization list
        granted.endTime = days(2);
        visitList(home);
        // With zero lifetime the token is already expired, so the next scan's request fails and
        // the app logs out without signing.
        collab.tokenLifetimeMillis = 0;
        scan(home, job.id);
        assertNull(job.signature);
        assertLoggedOut(home);
    }

    @Test
    public void withoutAuthorizationsTheHomeAndTheListAreEmptyAndScanningIsRefused() throws Exception {
        // Only a pending request exists, so both the home and the list treat the student as having
        // no authorization.
        collab.ask(student, teacher, days(2));
        StudentActivity home = enter();
        assertEquals(View.GONE, home.findViewById(R.id.ll_authorization_student).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_receive_null).getVisibility());

        home.findViewById(R.id.ll_scan_sign).performClick();
        // The refusal is a toast and the scanner never opens, so idling the looper is enough; no
        // server answer is awaited.
        host.idle();
        assertEquals("暂无授权证书，请先申请授权", ShadowToast.getTextOfLatestToast());
        assertEquals(home, host.front());

        RecyclerView list = openList(home).findViewById(R.id.recyclerview);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Fills all three fields and taps confirm. The rules are checked on the tap, so each call is
     * one attempt.
     */
    private static void fill(Dialog dialog, String old, String first, String second) {
        ((EditText) dialog.findViewById(R.id.et_psw_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.et_psw_new1)).setText(first);
        ((EditText) dialog.findViewById(R.id.et_psw_new2)).setText(second);
        dialog.findViewById(R.id.dialog_sure).performClick();
    }

    @Test
    public void aDefaultPasswordMustFirstBeChangedUnderTheComplexRules() throws Exception {
        // The complex policy plus a passwordComplex of "default" opens the change dialog as soon
        // as the home loads.
        StudentActivity home = enter(service("2.1", "complex"), "default");
        Dialog dialog = dialogWith(R.id.et_psw_old);
        // The tip shows only on the forced change; the voluntary change at 226 hides it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_student_password_tip).getVisibility());

        // abc1234 has lowercase letters and digits only: two kinds where the complex rules want
        // three.
        fill(dialog, "abc123", "abc1234", "abc1234");
        assertEquals("密码必须包含6-12位数字、大写字母、小写字母、符号中的三种", ShadowToast.getTextOfLatestToast());
        // Passes the complexity check, then fails on the two new entries differing.
        fill(dialog, "abc123", "Abc@1234", "Abc@1243");
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the server.
        assertEquals("abc123", student.password);

        // Abc@1234 is 8 characters with uppercase, lowercase, digit and symbol, so it passes.
        fill(dialog, "abc123", "Abc@1234", "Abc@1234");
        awaitAnswer();
        assertEquals("Abc@1234", student.password);
        assertFalse(dialog.isShowing());
        Dialog done = dialogWith(R.id.message);
        assertEquals("密码修改成功", message(done));
        done.findViewById(R.id.btn_ok).performClick();
        // Confirming the success message logs the student out to sign in with the new password.
        assertLoggedOut(home);
    }

    @Test
    public void passwordEntryFollowsServerVersionAndPolicyAndTheSimpleRules() throws Exception {
        StudentActivity home = enter();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_update_password).getVisibility());
        home.findViewById(R.id.ll_update_password).performClick();
        Dialog dialog = dialogWith(R.id.et_psw_old);
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_student_password_tip).getVisibility());
        // Under the simple rules a symbol is refused.
        fill(dialog, "abc123", "abc@123", "abc@123");
        assertEquals("密码包含6-12位的数字或字母", ShadowToast.getTextOfLatestToast());
        // A valid new password with a wrong old one gets past local checks. The server refuses it,
        // so the stored password stays the same.
        fill(dialog, "abc321", "abc1234", "abc1234");
        awaitAnswer();
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("abc123", student.password);
        // Closes the dialog and quits so the loop below can enter afresh.
        dialog.findViewById(R.id.ll_close).performClick();
        home.findViewById(R.id.student_home_quit).performClick();
        host.idle();

        // an older server, a server that sent no version, an SMS-code policy: no entry, no forced change
        for (JSONObject service : new JSONObject[]{service("2.0", "complex"), service(null, "complex"), service("2.1", "smsCode")}) {
            home = enter(service, "default");
            assertEquals(View.GONE, home.findViewById(R.id.ll_update_password).getVisibility());
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof UpdatePasswordDialog && d.isShowing()));
            home.findViewById(R.id.student_home_quit).performClick();
            host.idle();
        }
    }

    @Test
    public void quitTellsTheRootPageAndBackStays() throws Exception {
        StudentActivity home = enter();
        // Back is consumed (true) yet the home does not finish.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(home.isFinishing());

        home.findViewById(R.id.student_home_quit).performClick();
        assertTrue(home.isFinishing());
        assertEquals(1, host.lastSent(NativeRouter.kNativeRootPageEvent).get("type"));
        host.idle();
        // describeFront's second word is the page in front; after quitting it is the root page.
        assertEquals(NativeRouter.ROOT_PAGE, host.describeFront().split(" ")[1]);

        // without the service's address the page closes at once the same way
        send(NativeRouter.kFlutterRootPageEvent, new JSONObject().put("type", 0).put("modeType", 4)
                .put("studentInfo", new JSONObject().put("passwordComplex", "default"))
                .put("serviceInfo", service("2.1", "simple").put("serviceUrl", null)).toString());
        // With serviceUrl removed, the root page is told type 1 at once, and neither the home nor
        // a password dialog is kept.
        assertEquals(1, reply(NativeRouter.kNativeRootPageEvent).get("type"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof UpdatePasswordDialog));
        assertEquals(NativeRouter.ROOT_PAGE, host.describeFront().split(" ")[1]);
    }

    @Test
    public void theListShowsEachAuthorizationAndAPullReloadsIt() throws Exception {
        CollabStore.Authorization first = collab.authorize(student, teacher, days(2));
        Activity manage = openList(enter());
        RecyclerView list = manage.findViewById(R.id.recyclerview);
        // Waits for the row to be laid out, not only for the adapter.
        host.await(() -> list.getChildCount() == 1);
        assertEquals("李老师", text(list.getChildAt(0), R.id.tv_authori_name));
        assertEquals("截至时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(first.endTime),
                text(list.getChildAt(0), R.id.tv_time));

        // Added after the list loaded, so it appears only after the pull reloads.
        collab.authorize(student, server.coss().addUser("AC-" + System.nanoTime(), "赵主任", "13800000003"), days(5));
        SmartRefreshLayout refresh = manage.findViewById(R.id.refresh);
        // autoRefresh triggers the same reload as a pull gesture; true means it started.
        assertTrue(refresh.autoRefresh());
        awaitAnswer();
        // Both conditions are needed: the refresh must finish and the second row must be laid out.
        host.await(() -> !refresh.isRefreshing() && list.getChildCount() == 2);
        assertEquals("赵主任", text(list.getChildAt(1), R.id.tv_authori_name));
    }

    /** From the home through the list's add button to the new authorization's page. */
    private Activity authorizePage() throws Exception {
        openList(enter()).findViewById(R.id.tv_add_authorization).performClick();
        host.await(() -> host.front() instanceof AuthorizeActivity);
        return host.front();
    }

    /** Types into the name field and picks the row-th department user the popup offers. */
    private ListView pickUser(Activity page, String typed, int row) {
        ((EditText) page.findViewById(R.id.et_auth_name)).setText(typed);
        // Typing starts the department search; awaitAnswer lets the results arrive and the popup
        // open.
        awaitAnswer();
        // The popup is found through the application's shadow because it is not a dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView people = popup.getContentView().findViewById(R.id.lv_authorization_people);
        // getView builds a new row view whose click listener picks that user and closes the popup.
        people.getAdapter().getView(row, null, people).performClick();
        assertFalse(popup.isShowing());
        return people;
    }

    @Test
    public void aNewAuthorizationIsAskedOfAPickedDepartmentUserUntilThePickedTime() throws Exception {
        CossStore.User clerk = server.coss().addUser("AC-" + System.nanoTime(), "李助理", "13800000004");
        collab.addDepartmentUser(DEPARTMENT, clerk);
        collab.addDepartmentUser("人事处", server.coss().addUser("AC-" + System.nanoTime(), "李外人", "13800000006"));
        Activity page = authorizePage();
        assertEquals("发起授权", text(page, R.id.area_title));

        ListView people = pickUser(page, "李", 1);
        // Two users in this department match the typed name: the teacher at row 0 and the clerk at
        // row 1. The other department's user is left out.
        assertEquals(2, people.getAdapter().getCount());
        // The mobile is masked: its first three and last four digits are kept, with four stars
        // between.
        assertEquals("李助理 138****0004", text(people.getAdapter().getView(1, null, people), R.id.tv_name));
        assertEquals("李助理", text(page, R.id.et_auth_name));
        assertEquals("138****0004", text(page, R.id.tv_auth_mobile));

        page.findViewById(R.id.tv_auth_time).performClick();
        // pickLatest takes the latest time the picker offers.
        pickLatest(dialogWith(R.id.timepicker_sure));
        String end = text(page, R.id.tv_auth_time);
        long ahead = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).getTime() - System.currentTimeMillis();
        // authorizeExpire of 86400 s puts that time one day ahead. Example: a time 23 h 59 m ahead
        // is 86,340,000 ms, which is inside the allowed 120-second window before 86,400,000.
        assertTrue(end, ahead > 86280000L && ahead <= 86400000L);

        page.findViewById(R.id.btn_auth_finish).performClick();
        awaitAnswer();
        Dialog done = dialogWith(R.id.message);
        assertEquals("授权申请成功", message(done));
        // Index 0 is the only record, since this test granted nothing before.
        CollabStore.Authorization asked = collab.authorizations.get(0);
        // The end time is compared as formatted text, to the second, the same string the page
        // showed.
        assertEquals(Arrays.asList(clerk, student, "APPLY", end), Arrays.asList(asked.authorizer, asked.authorizee,
                asked.status(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(asked.endTime)));
        done.findViewById(R.id.btn_ok).performClick();
        host.idle();
        assertTrue(host.front() instanceof StudentAuthorizationManage);
    }

    @Test
    public void aDepartmentUserWithoutAMobileIsListedAndPicked() throws Exception {
        collab.addDepartmentUser(DEPARTMENT, server.coss().addUser("AC-" + System.nanoTime(), "李无号", null));
        Activity page = authorizePage();
        ListView people = pickUser(page, "李无", 0);
        // With no mobile the row text is the name and a trailing space.
        assertEquals("李无号 ", text(people.getAdapter().getView(0, null, people), R.id.tv_name));
        assertEquals("李无号", text(page, R.id.et_auth_name));
        assertEquals("", text(page, R.id.tv_auth_mobile));
        page.findViewById(R.id.iv_authorize_add_back).performClick();
        host.await(page::isDestroyed);
    }

    @Test
    public void anEndTimeNotAheadOrPastTheServersLimitIsRefusedAndAnExpiredTokenLogsOut() throws Exception {
        // The server allows one hour while serviceInfo still offers a day, so the latest pick
        // passes the picker but not the server.
        collab.authorizeExpireSeconds = 3600;
        Activity page = authorizePage();
        pickUser(page, "李", 0);

        page.findViewById(R.id.tv_auth_time).performClick();
        Dialog picker = dialogWith(R.id.timepicker_sure);
        // Confirming without moving the picker gives a time that is not ahead, so a toast refuses
        // it and the field stays empty.
        picker.findViewById(R.id.timepicker_sure).performClick();
        assertEquals("请设置未来的时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(page, R.id.tv_auth_time));

        page.findViewById(R.id.tv_auth_time).performClick();
        pickLatest(dialogWith(R.id.timepicker_sure));
        page.findViewById(R.id.btn_auth_finish).performClick();
        awaitAnswer();
        assertEquals("授权截止时间有误", message(dialogWith(R.id.message)));
        // The refused request recorded nothing.
        assertTrue(collab.authorizations.isEmpty());
        tap(R.id.btn_ok);

        // The same request with an expired token ends in logout instead of the time message.
        collab.tokenLifetimeMillis = 0;
        page.findViewById(R.id.btn_auth_finish).performClick();
        awaitAnswer();
        assertLoggedOut(page);
    }
}
