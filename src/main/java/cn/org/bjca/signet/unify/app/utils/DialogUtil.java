/*
 * Builds the app's standard UnifyDialog prompts, its toasts, and a bottom popup asking whether to
 * remember a password. Each dialog method creates a new UnifyDialog, sets the title, message,
 * button texts and listeners, then shows it. The variants differ only in which texts come from
 * string resources and whether the dialog is made non-cancelable. The popup closes itself and then
 * reports the user's choice through RemberPswResultCallBack.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.RemberPswResultCallBack;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;

public class DialogUtil {

    /**
     * Uses the resource title and sure label with no click listener, and turns off cancelling.
     */
    public static void showTipsDialog(Context context, String message) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_tips_title));
        builder.setMessage(message);
        builder.setOnSureClickListener(context.getResources().getString(R.string.dialog_tips_sure),(View.OnClickListener) null);
        builder.setCancelable(false);
        builder.show();
    }

    public static void showTipsDialog(Context context, String message, View.OnClickListener onClickListener) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_tips_title));
        builder.setMessage(message);
        builder.setOnSureClickListener(context.getResources().getString(R.string.dialog_tips_sure),onClickListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Unlike showTipsDialog, these listener variants never call setCancelable and leave it as
     * UnifyDialog sets it. This one fixes the cancel label to "取消".
     */
    public static void showTipsListenerDialog(Context context, String message, String sure,
                                              View.OnClickListener sureClick, View.OnClickListener cancelClick) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_tips_title));
        builder.setMessage(message);
        builder.setOnSureClickListener(sure,sureClick);
        builder.setOnCancelClickListener("取消",cancelClick);
        builder.show();
    }

    public static void showTipsListenerDialog(Context context, String message, String sure, String Cancel,
                                              View.OnClickListener sureClick, View.OnClickListener cancelClick) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_tips_title));
        builder.setMessage(message);
        builder.setOnSureClickListener(sure,sureClick);
        builder.setOnCancelClickListener(Cancel,cancelClick);
        builder.show();
    }

    /**
     * Takes the title from the caller instead of the resource string.
     */
    public static void showTipsListenerDialog(Context context, String tips,String message, String sure, String Cancel,
                                              View.OnClickListener sureClick, View.OnClickListener cancelClick) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(tips);
        builder.setMessage(message);
        builder.setOnSureClickListener(sure,sureClick);
        builder.setOnCancelClickListener(Cancel,cancelClick);
        builder.show();
    }

    public static void showDialog(Context context,String title, String message, View.OnClickListener onClickListener) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setOnSureClickListener(context.getResources().getString(R.string.dialog_tips_sure),onClickListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same as the other showDialog, but with a caller-given sure label drawn in a fully opaque
     * blue.
     */
    public static void showDialog(Context context,String title, String message, String sure,
                                  View.OnClickListener onClickListener) {
        UnifyDialog builder = new UnifyDialog(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setOnSureClickListener(sure,onClickListener);
        builder.setCancelable(false);
        builder.setSureTextColor(Color.parseColor("#FF2276FF"));
        builder.show();
    }

    /**
     * The toast helpers show content for the platform's short or long duration. They must be
     * called on a thread with a Looper, normally the main one.
     */
    public static void showShortToast(Context context,String content){
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context,String content){
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }



    /**
     * Shows a full-screen, transparent popup at the bottom of the window that holds view. The
     * context must be an Activity, because the dismiss listener casts it to reset that window's
     * alpha.
     */
    public static void showPswRequest(Context context, View view,RemberPswResultCallBack resultCallBack) {
        PopupWindow mPopWindow = new PopupWindow(context);
        //设置宽高
        mPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        View contentView = LayoutInflater.from(context).inflate(R.layout.popwindow_rememberpwd, null);
        //设置 view
        mPopWindow.setContentView(contentView);
        //设置是否可触摸、能否获取焦点
        mPopWindow.setTouchable(true);
        // Not focusable, so key events such as back go to the activity window rather than to the
        // popup. Outside touches are not used to dismiss it either.
        mPopWindow.setFocusable(false);
        mPopWindow.setOutsideTouchable(false);
        //设置透明背景
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0));

        // Runs on every dismissal, whether from a button or any other dismiss call, and sets the
        // window alpha back to 1 (fully opaque).
        mPopWindow.setOnDismissListener(()->{
            WindowManager.LayoutParams lp = ((Activity) context).getWindow()
                    .getAttributes();
            lp.alpha = 1f;
            ((Activity) context).getWindow().setAttributes(lp);
        });

        Button btn_reject = contentView.findViewById(R.id.btn_reject);
        Button btn_sure = contentView.findViewById(R.id.btn_sure);

        // Each button dismisses first and then reports: false for reject, true for sure. The
        // callback therefore runs with the popup already closed and the alpha restored.
        btn_reject.setOnClickListener((v)->{
            mPopWindow.dismiss();
            resultCallBack.onRemberPswResult(false);
        });

        btn_sure.setOnClickListener((v)->{
            mPopWindow.dismiss();
            resultCallBack.onRemberPswResult(true);
        });

        // Returning true consumes ACTION_OUTSIDE events, so touches beyond the popup are
        // swallowed; all other events pass through normally.
        mPopWindow.setTouchInterceptor((v,event)->{
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                return true;
            }
            return false;
        } );



        mPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }



}
