/*
 * Drives the secure keyboard dialog under Robolectric, pressing keys by their visible labels. open
 * builds a KeyBoardBaseCallBack that appends every KeyResultBean to results, calls jump and
 * returns the dialog jump showed. keys and press find the dialog's buttons by label text,
 * including the Chinese labels for case toggle, delete, confirm and cancel. Tests press keys first
 * and then check the collected results in order of arrival.
 */
package cn.org.bjca.signet.component.keyboard;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;

import cn.org.bjca.signet.component.keyboard.bean.KeyResultBean;
import cn.org.bjca.signet.component.keyboard.callback.KeyBoardBaseCallBack;
import cn.org.bjca.signet.component.keyboard.enums.BoardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The secure keyboard as KeyBoardBaseCallBack.jump opens it, typed on through its keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyBoardTest {

    /**
     * JUnit makes a new test instance for each test, so the activity and the results list start
     * fresh every time.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<KeyResultBean> results = new ArrayList<>();

    private Dialog open(BoardType type, int min, int max, boolean noSymbols, boolean fixedOrder) {
        new KeyBoardBaseCallBack(activity) {
            @Override
            public void onKeyResult(KeyResultBean keyResultBean) {
                results.add(keyResultBean);
            }
        }.jump(type, min, max, noSymbols, fixedOrder);
        // This relies on jump showing its dialog synchronously, so the latest dialog is the
        // keyboard it opened.
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> keys(Dialog dialog) {
        List<String> keys = new ArrayList<>();
        for (Button button : find(dialog.getWindow().getDecorView(), Button.class)) {
            keys.add(button.getText().toString());
        }
        return keys;
    }

    /**
     * Each label clicks only the first button with that text, and a label not on the board is
     * skipped without failing.
     */
    private static void press(Dialog dialog, String... keys) {
        for (String key : keys) {
            for (Button button : find(dialog.getWindow().getDecorView(), Button.class)) {
                if (button.getText().toString().equals(key)) {
                    button.performClick();
                    break;
                }
            }
        }
    }

    @Test
    public void eachBoardTypeReturnsWhatWasTyped() {
        // The case toggle before and after B makes only B upper case, so this board returns
        // "aB3x9z".
        press(open(BoardType.NORMAL, 6, 12, false, false), "a", "大小写", "B", "大小写", "3", "x", "9", "z", "确定");
        press(open(BoardType.NUMBER, 0, 0, true, true), "2", "0", "2", "4", "确定");
        press(open(BoardType.FULL, 6, 12, true, true), "p", "@", "s", "s", "-", "1", "确定");
        // Delete removes the 7, giving "k8".
        press(open(BoardType.BLACK, 0, 0, false, false), "k", "7", "删除", "8", "确定");

        List<String> typed = new ArrayList<>();
        for (KeyResultBean result : results) {
            assertEquals("0x00000000", result.getErrCode());
            typed.add(result.getKeyValue());
        }
        assertEquals("[aB3x9z, 2024, p@ss-1, k8]", typed.toString());
    }

    @Test
    public void lengthBudgetsFixedOrderNoSymbolsAndCancel() {
        Dialog pin = open(BoardType.NORMAL, 6, 8, true, true);
        // With fixedOrder the first eleven keys are the digits 1 to 0 and then q, in that order.
        // With noSymbols there is no "@" key.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 0, q]", keys(pin).subList(0, 11).toString());
        assertFalse(keys(pin).contains("@"));
        // Five characters are below the minimum of 6, so confirm delivers nothing and the dialog
        // stays open.
        press(pin, "1", "2", "3", "4", "5", "确定");
        assertTrue(results.isEmpty());
        // The four presses reach nine characters against a maximum of 8, so the 9 is dropped.
        // Confirm then returns "12345678" and closes the dialog.
        press(pin, "6", "7", "8", "9", "确定");
        assertEquals("12345678", results.get(0).getKeyValue());
        assertFalse(pin.isShowing());

        // The cancel key and Dialog.cancel both report the same error code with a null value.
        press(open(BoardType.FULL, 6, 12, false, false), "1", "取消");
        open(BoardType.NUMBER, 0, 0, false, false).cancel();
        // Dialog.cancel reaches its listener through a main-looper message, so the looper must be
        // idled before results.get(2) exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0x11000001", results.get(1).getErrCode());
        assertEquals("0x11000001", results.get(2).getErrCode());
        assertNull(results.get(2).getKeyValue());
        assertEquals(3, results.size());
    }
}
