/*
 * Builds the SDK's alert dialogs. Their button handlers always dismiss the dialog before running
 * the caller's listener. showLoadingDialog returns a loading dialog that the caller must dismiss.
 */
package cn.org.bjca.signet.component.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import cn.org.bjca.signet.component.core.view.LoadingDialog;

public class DialogUtil2 {

    /**
     * 确认框: 点任一按钮先关闭对话框, 再交给该按钮的监听
     */
    public static void showConfirmDialog(Activity activity, String title, String msg, String positiveText,
                                         View.OnClickListener positive, String negativeText, View.OnClickListener negative) {
        // The buttons get null listeners here and are rewired after show(), because AlertDialog
        // creates its buttons only once it is shown. The replacement click handler bypasses the
        // built-in auto-dismiss, hence the explicit dismiss. Both listeners must be non-null.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            positive.onClick(v);
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            negative.onClick(v);
        });
    }

    /**
     * 提示框, 点 "确定" 关闭; listener 可为 null
     */
    public static void showTipDialog(Activity activity, String msg, View.OnClickListener listener) {
        // This dialog stays cancelable, so the back key closes it without calling listener.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public static LoadingDialog showLoadingDialog(Activity activity) {
        LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        return loadingDialog;
    }
}
