/*
 * Bridges the custom edit text's change callback to the dialog, so inserts, deletes and cursor
 * moves all refresh the hint through one path.
 */
package cn.org.bjca.anysign.android.api.core;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCustomizedEditText;

/**
 * A word was put in or taken out, or the cursor moved: the hint follows the cursor.
 */
class TextChangeListener implements BJCAAnySignCustomizedEditText.MyTextChangeListener {

    private final SignCommentDialog dialog;

    TextChangeListener(SignCommentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onTextChanged() {
        dialog.updateCurrentCharHint();
    }
}
