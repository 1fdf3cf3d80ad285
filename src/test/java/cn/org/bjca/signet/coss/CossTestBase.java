/*
 * Base class for the COSS tests. It gives each test a StubServerRule on port 7676, fresh database
 * singletons and the keystore provider installed. Its helpers follow the API's asynchronous
 * pattern: a call is made with a callback that fills a one-slot array. The activity the API asked
 * the system for is then built, and any PIN dialog or handwriting board is answered through its
 * views. Finally await waits until the slot holds the result. enrolledUser combines these to add a
 * user on the server and enrol them with PIN.
 */
package cn.org.bjca.signet.coss;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageButton;

import androidkeystore.AndroidKeyStoreProvider;

import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.seal.activity.SignetSealActivity;
import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.database.CossDatabaseHelper;

import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubserver.CossStore;
import stubserver.StubServerRule;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static cn.org.bjca.anysign.android.api.core.Touch.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * COSS tests: the stand-in server on 7676, the API as the app calls it, the activity it starts
 * and its PIN entry answered through the dialog's views, the handwriting board through its views.
 * The SDK needs nothing of the app's own Application, so a plain one runs. The host installs the
 * keystore stand-in, as the platform does its Android Keystore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class CossTestBase {

    protected static final String APP_ID = "COSS_TEST_APP";
    protected static final String BASE_URL = "https://coss.server.example:7676";
    protected static final String PIN = "147258";
    /**
     * The success code as results report it through getErrCode; enrolledUser compares against it.
     */
    protected static final String OK = "0x00000000";

    @Rule
    public StubServerRule server = new StubServerRule(7676);

    protected final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each test starts like a fresh process: the store's singletons forget the last test's database.
     */
    @Before
    public void forgetDatabase() throws Exception {
        // Clears both static singletons by reflection, so the field names must match those
        // declared in CossDatabaseHelper and CoreDataBaseDao.
        for (Field field : new Field[]{CossDatabaseHelper.class.getDeclaredField("instance"),
                CoreDataBaseDao.class.getDeclaredField("dataBaseDao")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Installed after the reset and before any test code touches keys.
        AndroidKeyStoreProvider.install();
    }

    protected SignetCossApi api() {
        return SignetCossApi.getCossApiInstance(APP_ID, BASE_URL);
    }

    /**
     * Starts the activity the API asked the system for.
     */
    protected void startRequestedActivity() {
        // The API starts its activity through the application, so the application's shadow records
        // the intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The API only asks for the activity; building and setting it up is what runs its work,
        // whose result arrives later through the callback.
        Robolectric.buildActivity(SignetCossApiActivity.class, intent).setup();
    }

    private static AlertDialog pinDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing dialog that holds the PIN field counts; any other or dismissed dialog
        // gives null, so waiting goes on.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.coss_et_pin) != null
                ? (AlertDialog) dialog : null;
    }

    /**
     * Waits for the PIN entry and types the PIN and confirms, or cancels when pin is null.
     */
    protected static void answerPin(String pin) {
        StubServerRule.await(() -> pinDialog() != null);
        // Looked up again because the value found inside the wait condition is not kept.
        AlertDialog dialog = pinDialog();
        if (pin == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            ((EditText) dialog.findViewById(R.id.coss_et_pin)).setText(pin);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Waits for the handwriting board, writes on it and confirms; or cancels it when write is false.
     */
    protected static void answerBoard(boolean write) {
        StubServerRule.await(() -> {
            // Peeks without taking the intent, so the board's intent stays queued for the build
            // below; if another intent is queued ahead of it, waiting continues.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(SignetSealActivity.class.getName());
        });
        // getNextStartedActivity takes the board's intent off the queue, and setup shows the board
        // so its views can be touched.
        SignetSealActivity board = Robolectric.buildActivity(SignetSealActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        if (write) {
            signBoard(board);
        } else {
            // The third ImageButton, index 2, cancels the board.
            tap(find(board.getWindow().getDecorView(), ImageButton.class).get(2));
        }
    }

    /**
     * result is a one-slot array filled by a callback; this waits until the slot is non-null and
     * returns what it holds.
     */
    protected static <T> T await(T[] result) {
        StubServerRule.await(() -> result[0] != null);
        return result[0];
    }

    protected static X509CertificateHolder cert(String base64) throws Exception {
        // The Base64 string, without line breaks, is decoded into the certificate's encoded bytes.
        return new X509CertificateHolder(Base64.decode(base64, Base64.NO_WRAP));
    }

    protected CossStore.User enrolledUser() {
        // System.nanoTime makes each auth code distinct, so several users on one server do not
        // clash; name and phone are the same for all.
        CossStore.User user = server.coss().addUser("AC-" + System.nanoTime(), "张三", "13800000001");
        // Enrolment must succeed here, or the test fails at this point rather than later.
        assertEquals(OK, enrol(user, PIN).getErrCode());
        return user;
    }

    protected CossSignPinResult challenge(String msspId, String pin) {
        CossSignPinResult[] result = new CossSignPinResult[1];
        // The callback stores the result in the slot that await watches.
        api().cossSignChallengePinBackPin(context, msspId, pin, r -> result[0] = r);
        startRequestedActivity();
        return await(result);
    }

    /**
     * Enrols the user with the PIN through the API.
     */
    protected CossReqCertResult enrol(CossStore.User user, String pin) {
        CossReqCertResult[] result = new CossReqCertResult[1];
        // Enrolment goes through the same three steps: call, start the requested activity, then
        // wait for the slot.
        api().reqCert(context, user.authCode, pin, r -> result[0] = r);
        startRequestedActivity();
        return await(result);
    }
}
