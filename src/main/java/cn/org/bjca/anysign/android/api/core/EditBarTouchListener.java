/*
 * Handles the portrait Normal controls. The static helpers deleteWord and confirm are also called
 * by the landscape listeners, so both orientations share one set of rules. Each word is kept
 * twice, as a bitmap in the dialog's bitmapList and as an image in inputEdit. deleteWord changes
 * both by the same count so the two stay aligned.
 */
package cn.org.bjca.anysign.android.api.core;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.org.bjca.anysign.core.BJCAAnySignGenUtil;

/**
 * Portrait Normal: a touch on the cover over the edit bar moves the cursor, delete takes out the
 * word before it, confirm needs every word of the commitment, cancel closes the screen.
 */
class EditBarTouchListener implements View.OnTouchListener {

    private final SignCommentDialog dialog;
    private final ImageButton confirmButton;
    private final ImageButton cancelButton;
    private final ImageButton deleteButton;
    private final View coverView;

    EditBarTouchListener(SignCommentDialog dialog, ImageButton confirmButton, ImageButton cancelButton, ImageButton deleteButton, View coverView) {
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
        this.coverView = coverView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (v == coverView) {
            // The cover lies over the edit bar, so the touch point is passed on to place the
            // cursor.
            dialog.inputEdit.moveCursorTo(event.getX(), event.getY());
        } else if (v == deleteButton) {
            deleteWord(dialog);
        } else if (v == confirmButton) {
            confirm(dialog);
        } else if (v == cancelButton) {
            dialog.releaseAndFinish();
        }
        return true;
    }

    /**
     * Printed words (punctuation) go out together with the written word before them, or the hint
     * would print them straight back.
     */
    static void deleteWord(SignCommentDialog dialog) {
        // Dividing the edit position by 4 gives the word index, the same mapping UiMessageHandler
        // uses when it inserts a word.
        int cursor = dialog.inputEdit.getSelectionStartWithoutLineBreak() / 4;
        int count = 0;
        // Steps back from the cursor past printed characters until a written one is found.
        // Example: commitment "ab,c" with cursor 3. Index 2 ',' formats to empty, so the loop goes
        // on; index 1 'b' does not, so it stops with count 2. At cursor 0 nothing is removed.
        while (cursor - count > 0) {
            count++;
            if (!TextUtils.isEmpty(BJCAAnySignGenUtil.format(String.valueOf(dialog.commitmentText.charAt(cursor - count))))) {
                break;
            }
        }
        // Removes from the highest index downward, so the lower indices stay valid.
        for (int i = 1; i <= count; i++) {
            dialog.bitmapList.remove(cursor - i);
        }
        dialog.inputEdit.deleteWords(count);
    }

    static void confirm(SignCommentDialog dialog) {
        // Confirming is allowed only once there is a bitmap for each of the textLength words.
        if (dialog.bitmapList.size() < dialog.textLength) {
            Toast.makeText(dialog.context, "请完整抄写后再确定", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog.confirm();
    }
}
