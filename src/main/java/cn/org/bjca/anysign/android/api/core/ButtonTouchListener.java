/*
 * Routes taps on the free writing panel's buttons to the dialog, which then confirms, clears the
 * panel or closes.
 */
package cn.org.bjca.anysign.android.api.core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * WhiteBoard: confirm needs something written, the eraser wipes the panel, cancel closes the
 * screen.
 */
class ButtonTouchListener implements View.OnTouchListener {

    private final SignCommentDialog dialog;
    private final ImageButton okButton;
    private final ImageButton eraserButton;
    private final ImageButton cancelButton;

    ButtonTouchListener(SignCommentDialog dialog, ImageButton okButton, ImageButton eraserButton, ImageButton cancelButton) {
        this.dialog = dialog;
        this.okButton = okButton;
        this.eraserButton = eraserButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event is consumed, and only the finger lift acts, so one tap fires once.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (v == okButton) {
            // getBitmap is null until something is drawn after the last clear, so this stops a
            // blank panel from being confirmed and shows a short toast instead.
            if (dialog.signView.getBitmap() == null) {
                Toast.makeText(dialog.context, "请先书写", Toast.LENGTH_SHORT).show();
                return true;
            }
            dialog.confirm();
        } else if (v == eraserButton) {
            dialog.signView.clear();
        } else if (v == cancelButton) {
            dialog.releaseAndFinish();
        }
        return true;
    }
}
