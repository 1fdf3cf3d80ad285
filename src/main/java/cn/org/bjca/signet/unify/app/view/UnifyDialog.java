/*
 * A modal prompt whose title, message, button labels, colours, input hint and click callbacks are
 * stored by setters and applied once in onCreate, which runs on the first show. Setter calls made
 * after that have no effect on the views already built. Empty strings decide visibility: an empty
 * title, button label or hint hides that view. Either button dismisses the dialog before calling
 * its listener. The confirm button can also report the trimmed text of the input field through
 * OnClickBackTextListener.
 */
package cn.org.bjca.signet.unify.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.utils.Utils;

public class UnifyDialog extends Dialog implements
        View.OnClickListener {
    private Button btnCancel, btnSure;
    private TextView tvTitle;
    private TextView tvMsg;
    private View line;
    /**
     * Title and confirm label have non-empty defaults, so both show unless cleared. The cancel
     * label starts null, so the cancel button stays hidden until a label is set.
     */
    private String title = "提示", canceBtnStr, sureBtnStr = "确定";
    private String message;
    private String hintText;
    private SpannableStringBuilder messageStrSpan;
    private View.OnClickListener cancelListener;
    private View.OnClickListener sureListener;
    private OnClickBackTextListener sureBackTextListener;
    /**
     * Zero means the layout's own text colour is kept, so a fully transparent colour value (0) can
     * never be applied.
     */
    private int cancelTextColor = 0, sureTextColor = 0;
    private EditText etRefuseSign;

    public UnifyDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);
        // Touching outside the window does not close the dialog.
        setCanceledOnTouchOutside(false);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSure = findViewById(R.id.btn_ok);
        tvTitle = findViewById(R.id.title);
        tvMsg = findViewById(R.id.message);
        etRefuseSign = findViewById(R.id.et_refuse_sign);
        line = findViewById(R.id.dialog_split_line);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }

        // Hiding either button also hides the split line, so a dialog with a single button shows
        // no divider.
        if (TextUtils.isEmpty(canceBtnStr)) {
            line.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setText(canceBtnStr);
        }
        if (TextUtils.isEmpty(sureBtnStr)) {
            line.setVisibility(View.GONE);
            btnSure.setVisibility(View.GONE);
        } else {
            btnSure.setText(sureBtnStr);
        }

        // The plain message is set first. A non-null span then replaces it, and LinkMovementMethod
        // is what lets clickable spans inside it react to taps.
        tvMsg.setText(message);
        if (messageStrSpan != null) {
            tvMsg.setMovementMethod(LinkMovementMethod.getInstance());
            tvMsg.setText(messageStrSpan);
        }
        // The input field shows only when a hint was set. The confirm path still reads its text,
        // which is empty when the field was never used.
        if (TextUtils.isEmpty(hintText)) {
            etRefuseSign.setVisibility(View.GONE);
        } else {
            etRefuseSign.setHint(hintText);
        }
        if (sureTextColor != 0) {
            btnSure.setTextColor(sureTextColor);
        }
        if (cancelTextColor != 0) {
            btnCancel.setTextColor(cancelTextColor);
        }
        // 设置点击事件
        btnSure.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // The window is 80% of the screen width, truncated: a width of 1080 gives 864, and 1079
        // gives 863. Its height wraps the content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int width = Utils.getScreenWidth(getContext());
        params.width = (int) (0.8 * width);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        if (id == R.id.btn_cancel) {// 取消
            UnifyDialog.this.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        } else if (id == R.id.btn_ok) {// 确定
            UnifyDialog.this.dismiss();
            if (sureListener != null) {
                sureListener.onClick(v);
            }
            // The two confirm overloads store separate fields. If both were set, the View listener
            // fires first and the text listener second.
            if (sureBackTextListener != null) {
                sureBackTextListener.onClickBackText(v, etRefuseSign.getText().toString().trim());
            }
        }

    }

    /**
     * A null or empty label keeps the cancel button hidden even when a listener is given.
     */
    public void setOnCancelClickListener(String btnString,
                                         View.OnClickListener listener) {
        this.canceBtnStr = btnString;
        this.cancelListener = listener;
    }

    public void setOnSureClickListener(String btnString,
                                       View.OnClickListener listener) {
        this.sureBtnStr = btnString;
        this.sureListener = listener;
    }

    /**
     * This overload leaves any earlier View listener in place, so that listener still fires too.
     */
    public void setOnSureClickListener(String btnString,
                                       OnClickBackTextListener listener) {
        this.sureBtnStr = btnString;
        this.sureBackTextListener = listener;
    }

    /**
     * Receives the clicked view and the trimmed text of the input field, which is empty when the
     * field is hidden.
     */
    public interface OnClickBackTextListener {
        void onClickBackText(View view, String rejectReason);
    }

    /**
     * Overloads Dialog's setTitle for String arguments and only fills the custom title view. Null
     * or empty hides it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setMessageStrSpan(SpannableStringBuilder messageStrSpan) {
        this.messageStrSpan = messageStrSpan;
    }

    public void setSureBtnStr(String sureBtnStr) {
        this.sureBtnStr = sureBtnStr;
    }

    public void setCanceBtnStr(String canceBtnStr) {
        this.canceBtnStr = canceBtnStr;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public void setSureTextColor(int sureTextColor) {
        this.sureTextColor = sureTextColor;
    }

}
