/*
 * Drives a resend label: each tick disables it and shows the whole seconds left, and finishing
 * enables it again.
 */
package cn.org.bjca.signet.component.core.view;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 短信验证码重发倒计时: 倒计时中显示剩余秒数, 结束后可重新发送
 */
public class OtpCountDownTimer extends CountDownTimer {

    private final TextView textView;

    public OtpCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division truncates, so 59999 ms left shows 59.
        textView.setText(millisUntilFinished / 1000 + "秒后重新发送");
    }

    @Override
    public void onFinish() {
        textView.setEnabled(true);
        textView.setText("重新发送");
    }
}
