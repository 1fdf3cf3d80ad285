/*
 * Optional mode shows two writing boxes per page. pageIndex is the first box's index into
 * displayText and into the per-box arrays, so it moves in steps of 2. saveCurrentStrokes runs
 * before a page turn and before the finish check, so the strokes on screen are stored first.
 */
package cn.org.bjca.anysign.android.api.core;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

/**
 * Optional: the pads write on their own; finish needs every box filled, the page buttons keep the
 * current page's strokes and show the next two boxes, redo wipes one box.
 */
class LocalTouchListener implements View.OnTouchListener {

    private final SignCommentDialog dialog;

    LocalTouchListener(SignCommentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == dialog.signPad || v == dialog.secondSignView) {
            // Returning false lets the pads take the touch themselves and draw.
            return false;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (v == dialog.finishButton) {
            dialog.saveCurrentStrokes();
            if (!dialog.allCharsFilled()) {
                Toast.makeText(dialog.context, "请抄写完所有空缺的字", Toast.LENGTH_SHORT).show();
                return true;
            }
            dialog.confirm();
        } else if (v == dialog.cancelButton) {
            dialog.releaseAndFinish();
        } else if (v == dialog.prevPageButton) {
            turnPage(-2);
        } else if (v == dialog.nextPageButton) {
            turnPage(2);
        } else if (v == dialog.redoButton1) {
            redo(dialog.signPad, dialog.pageIndex);
        } else if (v == dialog.redoButton2) {
            redo(dialog.secondSignView, dialog.pageIndex + 1);
        }
        return true;
    }

    private void turnPage(int step) {
        dialog.saveCurrentStrokes();
        dialog.pageIndex += step;
        dialog.signPad.clear();
        dialog.secondSignView.clear();
        dialog.bgTextView.setText(dialog.displayText.subSequence(dialog.pageIndex, dialog.pageIndex + 1));
        dialog.wordView2.setText(dialog.displayText.subSequence(dialog.pageIndex + 1, dialog.pageIndex + 2));
        // When the second character is the full-width space, the second box's controls are hidden.
        dialog.setControlsVisible(!"　".equals(dialog.wordView2.getText().toString()));
        // pageIndex / 2 is the page number: pageIndex 4 shows characters 4 and 5 and passes page
        // 2.
        dialog.wordHintView.setText(dialog.highlightSpan(dialog.spannedText, dialog.indexMap, dialog.pageIndex / 2));
        dialog.updatePageButtons();
    }

    /**
     * Clears one box's pad and all three saved records for its slot, so nothing stored for that
     * box remains.
     */
    private void redo(BJCAAnySignCmd526TouchViewForApi pad, int slot) {
        pad.clear();
        dialog.interceptBitmaps[slot] = null;
        dialog.fixedBitmaps[slot] = null;
        dialog.pointsRecords[slot] = null;
    }
}
