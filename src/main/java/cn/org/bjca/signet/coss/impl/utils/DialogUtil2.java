/*
 * Shows a modal PIN entry dialog and reports the outcome through InputCallback. The short form
 * uses the default PIN title, while the longer form accepts any string resource id as the title.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.org.bjca.signet.R;

public class DialogUtil2 {

    /**
     * One of these runs when the dialog closes, because back presses and outside touches cannot
     * dismiss it.
     */
    public interface InputCallback {
        void onCancel();

        void onInput(String input);
    }

    /**
     * PIN 码 (证书密码) 输入框
     */
    public static void showPinDialog(Context context, final InputCallback callback) {
        showPinDialog(context, R.string.coss_pin_title, callback);
    }

    public static void showPinDialog(Context context, int titleId, final InputCallback callback) {
        View view = LayoutInflater.from(context).inflate(R.layout.coss_dialog_pin, null);
        final EditText pinInput = view.findViewById(R.id.coss_et_pin);
        // The text is passed exactly as typed, possibly empty; no length or format check is made
        // here.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.coss_ok, (dialog, which) -> callback.onInput(pinInput.getText().toString()))
                .setNegativeButton(R.string.coss_cancel, (dialog, which) -> callback.onCancel())
                .show();
    }
}
