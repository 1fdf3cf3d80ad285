/*
 * Dispatches landscape clicks. Confirm goes through EditBarTouchListener.confirm, so the
 * completeness check is the same as in portrait.
 */
package cn.org.bjca.anysign.android.api.core;

import android.view.View;
import android.widget.Button;

/**
 * Landscape Normal: confirm and back in the title bar; a click on the cover over the edit bar puts
 * the cursor after the last word.
 */
class ConfirmClickListener implements View.OnClickListener {

    private final SignCommentDialog dialog;
    private final Button confirmButton;
    private final Button cancelButton;

    ConfirmClickListener(SignCommentDialog dialog, Button confirmButton, Button cancelButton) {
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            EditBarTouchListener.confirm(dialog);
        } else if (v == cancelButton) {
            dialog.releaseAndFinish();
        } else {
            // Any other view wired to this listener, such as the cover, sends the cursor to the
            // end, and the hint is then refreshed for the new position.
            dialog.inputEdit.setSelection(dialog.inputEdit.length());
            dialog.updateCurrentCharHint();
        }
    }
}
