/*
 * Shows a bare ProgressBar in a themed dialog. The back key cannot close it, so whoever shows it
 * must dismiss it.
 */
package cn.org.bjca.signet.component.core.view;

import android.content.Context;
import android.app.Dialog;
import android.widget.ProgressBar;

import cn.org.bjca.signet.R;

/**
 * 请求进行中的加载框, 不可取消
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.DialogTheme);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
