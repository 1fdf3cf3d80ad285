/*
 * Drives two prompts through Robolectric: the expired-certificate dialog from UpdateCertUtils and
 * the remember-password popup from DialogUtil. Each test shows the prompt and finds it through
 * Robolectric's shadows, either the latest dialog or the latest popup window. It then clicks a
 * button by id and checks both what is visible and what reached the shared answers list. setUp
 * grants the camera permission and builds a fresh activity before every test.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.org.bjca.signet.component.qr.activity.RequestPermissionActivity;
import cn.org.bjca.signet.unify.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two-button tips dialog as the certificate prompts use it, and the remember-password popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogUtilTest {

    private Activity activity;
    /**
     * Collects every value handed to a callback, so an empty list after a click proves the
     * callback never ran.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // The permission is granted on the application shadow before the activity is built, so any
        // check made during a test sees camera access as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theButtonNamedForTheJobDoesItAndCancelOnlyCloses() {
        // The callback is answers::add, so whatever the dialog reports lands in answers.
        UpdateCertUtils.expireCannotUpdateToDownCert(activity, answers::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button sure = dialog.findViewById(R.id.btn_ok);
        Button cancel = dialog.findViewById(R.id.btn_cancel);
        assertEquals("去下证", sure.getText().toString());
        assertEquals("取消", cancel.getText().toString());
        // Cancel must only dismiss: the three checks below confirm that no callback value was
        // recorded and no activity was started.
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(answers.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second dialog is needed because the first one was dismissed, and getLatestDialog now
        // returns this new one.
        UpdateCertUtils.expireCannotUpdateToDownCert(activity, answers::add);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Confirm passes exactly one value, the certExpiredToReload constant, and also starts
        // RequestPermissionActivity.
        assertEquals(Arrays.asList(UpdateCertUtils.certExpiredToReload), answers);
        assertEquals(RequestPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberPasswordPopupCoversThePageAndAnswersEachButton() {
        // Runs the same show, click and dismiss cycle for reject and then for sure, so answers
        // ends with the two results in that order.
        for (int button : new int[]{R.id.btn_reject, R.id.btn_sure}) {
            DialogUtil.showPswRequest(activity, activity.getWindow().getDecorView(), answers::add);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            // A MATCH_PARENT height is what lets the popup cover the whole page.
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());
            popup.getContentView().findViewById(button).performClick();
            assertFalse(popup.isShowing());
        }
        // Reject yields false and sure yields true.
        assertEquals(Arrays.asList(false, true), answers);
    }
}
