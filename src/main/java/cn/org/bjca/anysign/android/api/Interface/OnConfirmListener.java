/*
 * Callback interface through which the dialog reports that the written result was accepted.
 */
package cn.org.bjca.anysign.android.api.Interface;

/**
 * Told when the user confirms the handwriting. The host then reads the result with
 * SignCommentDialog.getResultBitmap().
 */
public interface OnConfirmListener {
    void onConfirm();
}
