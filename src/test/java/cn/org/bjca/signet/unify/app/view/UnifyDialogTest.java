/*
 * Tests UnifyDialog as set up by the twoActions helper and by DialogUtil.showTipsDialog. Each test
 * shows a dialog, clicks btn_ok or btn_cancel by id, and checks what the listeners added to taps
 * and that the dialog closed. The two-action form has an input line whose trimmed text goes to the
 * sure listener. The tip form hides the input, the cancel button and the split line, and back does
 * not close it.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's confirm dialog as its callers set it up: the Flutter side's two-action alert with an
 * input line, and the one-button tip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnifyDialogTest {

    private Activity activity;
    /**
     * Records every listener call in order, so a single toString comparison checks both content
     * and order.
     */
    private final List<String> taps = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds and shows a new dialog on every call, because a click dismisses the previous one.
     */
    private UnifyDialog twoActions() {
        UnifyDialog dialog = new UnifyDialog(activity);
        dialog.setTitle("拒签");
        dialog.setMessage("请输入拒签理由");
        dialog.setHintText("理由");
        // The sure listener receives the view and the input text; the cancel listener receives
        // only the view.
        dialog.setOnSureClickListener("提交", (view, text) -> taps.add("left " + text));
        dialog.setOnCancelClickListener("取消", view -> taps.add("right"));
        dialog.show();
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theInputLineGoesWithTheLeftButtonAndTheRightButtonOnlyCancels() {
        UnifyDialog dialog = twoActions();
        assertEquals("拒签", text(dialog, R.id.title));
        assertEquals("请输入拒签理由", text(dialog, R.id.message));
        assertEquals("提交", text(dialog, R.id.btn_ok));
        assertEquals("取消", text(dialog, R.id.btn_cancel));
        EditText input = dialog.findViewById(R.id.et_refuse_sign);
        assertEquals("理由", input.getHint().toString());
        // The surrounding spaces are typed on purpose: the listener receives the text without
        // them, which shows the dialog trims it.
        input.setText("  金额有误 ");
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        dialog = twoActions();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Exactly one left entry and one right entry, so cancel never reached the sure listener.
        assertEquals("[left 金额有误, right]", taps.toString());
    }

    @Test
    public void aTipShowsOnlyItsConfirmButton() {
        DialogUtil.showTipsDialog(activity, "证书尚未生成，请等待证书导入", v -> taps.add("ok"));
        // showTipsDialog builds the dialog itself, so the test fetches it through ShadowDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.et_refuse_sign).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_split_line).getVisibility());
        // With no label given, the button shows the dialog_tips_sure string resource.
        assertEquals(activity.getString(R.string.dialog_tips_sure), text(dialog, R.id.btn_ok));
        // Back leaves the tip open, so the button is the only way out.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[ok]", taps.toString());
    }
}
