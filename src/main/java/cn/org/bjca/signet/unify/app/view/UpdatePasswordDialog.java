/*
 * A password-change dialog that checks the old, new and confirmation entries, posts them with the
 * access token to the server, and handles the reply. The constructor flag picks one of two rule
 * sets and their hints and messages. After a successful change it clears the stored student
 * session values, sends a logout event to Flutter and finishes the host screen. That step casts
 * the context to Activity, so the dialog must be created with an Activity.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.flutter.RootPage;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;
import cn.org.bjca.signet.unify.app.protocol.UpdatePswRequest;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;

import java.util.HashMap;
import java.util.Map;

public class UpdatePasswordDialog extends Dialog implements View.OnClickListener {
    /**
     * Used for toasts, stored settings, the follow-up dialog, and finishing the host Activity.
     */
    private Context context;
    private String token;
    private LinearLayout ll_close,ll_student_password_tip;
    private EditText et_psw_old,et_psw_new1,et_psw_new2;
    private Button dialog_sure;
    private boolean isComplexPassword;

    public UpdatePasswordDialog(Context context,String token,boolean isComplexPassword) {
        super(context, R.style.DialogTheme);
        this.context = context;
        this.token = token;
        this.isComplexPassword = isComplexPassword;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_password_layout);
        initView();
        initData();
    }

    private void initView() {
        et_psw_new2 = findViewById(R.id.et_psw_new2);
        et_psw_new1 = findViewById(R.id.et_psw_new1);
        et_psw_old = findViewById(R.id.et_psw_old);
        ll_close = findViewById(R.id.ll_close);
        ll_student_password_tip = findViewById(R.id.ll_student_password_tip);
        // In complex mode the tip row shows and the three hints are replaced. Otherwise the
        // layout's own hints stay.
        if(isComplexPassword){
            ll_student_password_tip.setVisibility(View.VISIBLE);
            et_psw_old.setHint("请输入原有密码");
            et_psw_new1.setHint("请设置6-12位复杂密码");
            et_psw_new2.setHint("请设置6-12位复杂密码");
        }else {
            ll_student_password_tip.setVisibility(View.GONE);
        }
        dialog_sure = findViewById(R.id.dialog_sure);
        ll_close.setOnClickListener(this);
        dialog_sure.setOnClickListener(this);
    }

    private void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialog_sure:
                // The keyboard is hidden on every confirm tap, even when validation then fails.
                hideKeyboard(context);
                String psw_old = et_psw_old.getText().toString();
                String psw_new1 = et_psw_new1.getText().toString();
                String psw_new2 = et_psw_new2.getText().toString();
                // Checks run in a fixed order: old non-empty, new format, confirmation format,
                // then equality. The first failure shows one toast and stops, so nothing is sent.
                // The old password gets only the emptiness check.
                if (TextUtils.isEmpty(psw_old)){
                    DialogUtil.showShortToast(context,"请输入原有密码");
                    return;
                }
                // In complex mode the new password and the confirmation are each checked with
                // isComplexPassword and reported with their own messages.
                if (isComplexPassword) {
                    if (!AndroidUtils.isComplexPassword(psw_new1)) {
                        DialogUtil.showShortToast(context, "密码必须包含6-12位数字、大写字母、小写字母、符号中的三种");
                        return;
                    }

                    if (!AndroidUtils.isComplexPassword(psw_new2)) {
                        DialogUtil.showShortToast(context, "确认密码必须包含6-12位数字、大写字母、小写字母、符号中的三种");
                        return;
                    }
                } else {
                    // In plain mode isPasswordForm is used, and failures show a long toast rather
                    // than a short one.
                    if(!AndroidUtils.isPasswordForm(psw_new1)){
                        DialogUtil.showLongToast(context,"密码包含6-12位的数字或字母");
                        return;
                    }
                    if(!AndroidUtils.isPasswordForm(psw_new2)){
                        DialogUtil.showLongToast(context,"确认密码包含6-12位的数字或字母");
                        return;
                    }
                }
                // The comparison is exact, with no trimming, so a trailing space in one entry
                // makes the two differ.
                if(!psw_new1.equals(psw_new2)){
                    DialogUtil.showShortToast(context,"两次密码输入不一致");
                    return;
                }
                // The request carries a fixed version, an empty transaction id, the token passed
                // at construction, and the new and old passwords.
                UpdatePswRequest mbRequest = new UpdatePswRequest();
                mbRequest.setVersion("1.1.0");
                mbRequest.setTransId("");
                mbRequest.setAccessToken(token);
                mbRequest.setUserPwd(psw_new1);
                mbRequest.setOldUserPwd(psw_old);
                // The server address is read from stored settings and the update path is appended
                // to it.
                String mBaseUrl = AppShareUtil.getInfo(context, "BASE_URL");
                // The progress dialog is closed in both callbacks, so it disappears whatever the
                // outcome.
                AndroidUtils.showProgressDialog(context);
                OkHttpUtil.postRequestAsync(context, mBaseUrl + "/mobile/v1/updateUserPwd", JsonUtil.object2Json(mbRequest), ResponseBase.class,new HttpResultCallBack<ResponseBase>() {
                    @Override
                    public void onSuccess(ResponseBase data) {
                        AndroidUtils.closeProgressDialog();
                        if(data != null){
                            // The status is compared as a string, so a numeric 200 would not
                            // match.
                            if("200".equals(data.getStatus())){
                                // This dialog closes first. Then a notice appears, and only when
                                // that notice is clicked are the session values cleared, the
                                // logout event sent and the Activity finished.
                                dismiss();
                                DialogUtil.showDialog(context, "提示", "密码修改成功", view1 -> {
                                    AppShareUtil.setInfo(context,"STUDENT_TOKEN","");
                                    AppShareUtil.setInfo(context,"STUDENT_NAME","");
                                    AppShareUtil.setInfo(context,"STUDENT_LOGIN_STATUE","false");
                                    Map<Object, Object> result = new HashMap<>();
                                    result.put("type",RootPage.rootPageNativeEventTypeLanLoginOut);
                                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent,result);
                                    ((Activity)context).finish();
                                });
                            }
                            else if("89005009".equals(data.getStatus())){
                                // For this status the same three values are cleared and the
                                // Activity finishes right away, with no Flutter event. The
                                // server's message is then shown.
                                AppShareUtil.setInfo(context,"STUDENT_TOKEN","");
                                AppShareUtil.setInfo(context,"STUDENT_NAME","");
                                AppShareUtil.setInfo(context,"STUDENT_LOGIN_STATUE","false");
                                ((Activity)context).finish();
                                DialogUtil.showShortToast(context,data.getMessage());
                            }else {
                                // Any other status shows the server message and leaves this dialog
                                // open, so the user can correct the input and retry.
                                DialogUtil.showShortToast(context,data.getMessage());
                            }
                        }else{
                            // A null parsed response is reported as a generic service error.
                            DialogUtil.showShortToast(context,"服务异常");
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        AndroidUtils.closeProgressDialog();
                        // The failure text is appended to the error toast.
                        DialogUtil.showShortToast(context,"服务异常:"+msg);
                    }
                });
                break;
            // The close row only dismisses; no request is made.
            case R.id.ll_close:
                dismiss();
                break;
        }
    }
    /**
     * 隐藏软键盘
     */
    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window's decor exists, and in that case nothing is
        // hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
