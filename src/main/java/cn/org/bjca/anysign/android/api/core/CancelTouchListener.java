/*
 * Hands the landscape delete button to EditBarTouchListener.deleteWord, so both orientations
 * remove words by the same rule.
 */
package cn.org.bjca.anysign.android.api.core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Landscape Normal: the delete button takes out the word before the cursor.
 */
class CancelTouchListener implements View.OnTouchListener {

    private final SignCommentDialog dialog;
    private final ImageButton deleteButton;

    CancelTouchListener(SignCommentDialog dialog, ImageButton deleteButton) {
        this.dialog = dialog;
        this.deleteButton = deleteButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on the lift, yet every event is consumed, including events for other views.
        if (v == deleteButton && event.getActionMasked() == MotionEvent.ACTION_UP) {
            EditBarTouchListener.deleteWord(dialog);
        }
        return true;
    }
}
