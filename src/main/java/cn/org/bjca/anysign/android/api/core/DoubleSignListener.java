/*
 * Stores the bitmap on the dialog first and then calls confirm, so the result field is already set
 * when confirm runs.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Bitmap;

import cn.org.bjca.anysign.core.UI.BJCADoubleSignatureView;

/**
 * DoubleView: the joined words become the dialog's result.
 */
class DoubleSignListener implements BJCADoubleSignatureView.OnDoubleSignListener {

    private final SignCommentDialog dialog;

    DoubleSignListener(SignCommentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSignResult(Bitmap bitmap) {
        dialog.doubleViewBitmap = bitmap;
        dialog.confirm();
    }
}
