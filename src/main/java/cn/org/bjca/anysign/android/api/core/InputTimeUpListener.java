/*
 * Turns one rested pad into one word message for UiMessageHandler, which inserts the word on the
 * main thread.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.os.Message;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The pen has rested: the pad's strokes become a word, large for the edit bar and cell-sized for
 * the result, and the pad is cleared for the next one. Strokes written after the last word are
 * dropped.
 */
class InputTimeUpListener implements BJCAAnySignCmd526TouchViewForApi.OnInputTimeUpListener {

    private final SignCommentDialog dialog;

    InputTimeUpListener(SignCommentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onInputTimeUp() {
        BJCAAnySignCmd526TouchViewForApi pad = dialog.signPad;
        // No word is made once every word is written, or when the pad holds no points.
        if (dialog.bitmapList.size() < dialog.textLength && !pad.getPointsRecordString().isEmpty()) {
            List<Bitmap> bitmaps = new ArrayList<>();
            // First the square bitmapHeight size for the edit bar, then wordWidth by wordHeight
            // for the result; UiMessageHandler reads the list in that order.
            bitmaps.add(dialog.drawPointsBitmap(pad.getWidth(), pad.getHeight(), SignCommentDialog.bitmapHeight, SignCommentDialog.bitmapHeight));
            bitmaps.add(dialog.drawPointsBitmap(pad.getWidth(), pad.getHeight(), dialog.wordWidth, dialog.wordHeight));
            Message msg = dialog.uiHandler.obtainMessage(1, bitmaps);
            dialog.uiHandler.sendMessage(msg);
        }
        // Cleared in every case, so the next word starts on an empty pad.
        pad.clear();
    }
}
