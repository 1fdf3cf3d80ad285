/*
 * Runs on the main looper, so the edit bar and the list change on the UI thread even though
 * InputTimeUpListener builds the word.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * Message 1 carries a finished word as two bitmaps, large then cell-sized: the large one goes into
 * the edit bar at the cursor, the cell one into the result list at the same place.
 */
class UiMessageHandler extends Handler {

    private final SignCommentDialog dialog;

    UiMessageHandler(SignCommentDialog dialog) {
        super(Looper.getMainLooper());
        this.dialog = dialog;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleMessage(Message msg) {
        // Drops the message if the edit bar is gone or every word is already in, so a late message
        // cannot push the list past textLength.
        if (msg.what != 1 || dialog.inputEdit == null || dialog.bitmapList.size() >= dialog.textLength) {
            return;
        }
        List<Bitmap> bitmaps = (List<Bitmap>) msg.obj;
        // Adding at the cursor's word index keeps bitmapList in the same order as the edit bar.
        int index = dialog.inputEdit.getSelectionStartWithoutLineBreak() / 4;
        dialog.bitmapList.add(index, bitmaps.get(1));
        dialog.inputEdit.insertWord(bitmaps.get(0));
    }
}
