/*
 * Passes null as the eraser, so ButtonTouchListener's eraser branch never matches a real view
 * here.
 */
package cn.org.bjca.anysign.android.api.core;

import android.widget.ImageButton;

/**
 * Scrollable: confirm and cancel as on the WhiteBoard, without an eraser.
 */
class BackConfirmTouchListener extends ButtonTouchListener {

    BackConfirmTouchListener(SignCommentDialog dialog, ImageButton confirmButton, ImageButton cancelButton) {
        super(dialog, confirmButton, null, cancelButton);
    }
}
