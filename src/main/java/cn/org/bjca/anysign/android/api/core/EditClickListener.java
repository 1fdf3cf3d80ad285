/*
 * Closes the soft keyboard on every click of the edit bar, using the clicked view's window token.
 */
package cn.org.bjca.anysign.android.api.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Words are written, not typed, so a click on the edit bar keeps the soft keyboard closed.
 */
class EditClickListener implements View.OnClickListener {

    private final SignCommentDialog dialog;

    EditClickListener(SignCommentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) dialog.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was opened, not only when it was shown implicitly.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
