/*
 * Base for the app's screens: onCreate runs setLayout, initView, setListener, initData and
 * processLogic in that order, so subclasses find their views before loading data. Each instance
 * joins CloseActivity when it is created and leaves it in onDestroy. It also locks portrait mode,
 * lets all main-thread work pass StrictMode, and sets slide animations on entry and on every
 * finish. It offers helpers for toasts, starting other screens and a permission dialog that opens
 * the app's system settings.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity closes at
        // once. It then skips all setup below, including CloseActivity registration.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // permitAll keeps StrictMode from flagging disk or network work on the main thread for
        // screens built on this class.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Entry animation; finish() below sets the matching exit pair.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        CloseActivity.add(this);
        // Subclasses rely on this order: views are found before listeners are set, and data comes
        // after both.
        setLayout();
        initView(savedInstanceState);
        setListener();
        initData();
        processLogic();
    }

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    protected abstract void setListener();

    protected abstract void setLayout();

    protected abstract void processLogic();//一些逻辑

    @Override
    protected void onDestroy() {
        CloseActivity.remove(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Runs on every finish, including the early one in onCreate, so all closes use the
        // back-slide pair.
        overridePendingTransition(R.anim.back_left_in, R.anim.back_right_out);
        super.finish();
    }

    /**
     * 登陆提示信息
     *
     * @param rate
     */
    public void showLoginToast(final String msg, final double rate) {
        runOnUiThread(() -> {
            View layout = BaseActivity.this.getLayoutInflater().inflate(R.layout.login_toast_layout, null);
            // Background alpha 200 of 255 leaves the toast slightly see-through.
            layout.getBackground().setAlpha(200);
            ImageView imgAlert = (ImageView) layout.findViewById(R.id.img_alert);
            TextView textView = (TextView) layout.findViewById(R.id.txv_login_tip);
            textView.setText(msg);
            imgAlert.setVisibility(View.INVISIBLE);
            Toast toast = new Toast(BaseActivity.this);

            //显示在顶部，按屏幕高度比例向下偏移
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, (int) (getWindowManager().getDefaultDisplay().getHeight() * rate));

            toast.setView(layout);
            toast.show();
        });
    }

    public void jumpActivity(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    public void jumpActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 显示权限提示
     */
    public void showTipDialog() {
        UnifyDialog dialog = new UnifyDialog(this);
        dialog.setTitle(getResources().getString(R.string.permission_tip_title));
        dialog.setMessage(getResources().getString(R.string.permission_tip_msg));
        dialog.setOnCancelClickListener(getResources().getString(R.string.text_cancel), null);
        // Opens this app's details page in system settings so the user can grant permissions;
        // request code 1.
        dialog.setOnSureClickListener(getResources().getString(R.string.text_setting), v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 1);
        });
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
