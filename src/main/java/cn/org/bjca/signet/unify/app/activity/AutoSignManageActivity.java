/*
 * Screen for turning automatic signing on or off and setting how long it lasts. It reads the
 * server address, service id, token, account id, PIN and default expiry from the launching intent,
 * then picks one of two flows by server version. Above 2.0 it shows a switch, asks the server for
 * the current state, and lets the user turn it on (after a PIN challenge through SignetCossApi),
 * turn it off, or move its end time. At 2.0 or below it hides the switch and sends a picked number
 * to an older endpoint after a PIN check. Every server call is an async post that shows a progress
 * dialog first and closes it in each callback. The `checked` field mirrors the state the server
 * last reported or accepted and decides whether the new-version time picker may open.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.AutoSignSettingRequest;
import cn.org.bjca.signet.unify.app.protocol.AutoSignTimeQueryResponse;
import cn.org.bjca.signet.unify.app.protocol.AutoSignTimeRequest;
import cn.org.bjca.signet.unify.app.protocol.RequestBase;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.StringUtil;
import cn.org.bjca.signet.unify.app.view.SingleNumberPickerDialog;
import cn.org.bjca.signet.unify.app.view.TimeSelectNumberPickerDialog;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AutoSignManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 发送给 Flutter 的事件类型常量
     */
    //1:退出登录
    public static final int autoSignManageNativeEventTypeLoginOut = 1;

    private String appid;

    private String serverVersion;

    private String token;

    private String msspid;

    private String baseUrl;
    /**
     * Replaced in initData by the "pin" intent extra, which is null when the extra is absent.
     */
    private String pin = "";

    /**
     * Seconds from now that the time picker may reach at most; when the intent gives none, initUI
     * fills in a default before newVersionTimeSelect parses it.
     */
    private String autoSignExpire;

    private LinearLayout area_title_back_about;
    private Switch setting_auto_sign_switch;
    private RelativeLayout rl_auto_sign;
    private TextView auto_sign_end_time;
    private TextView auto_sign_tip;
    private LinearLayout setting_time_choose_ll;

    /**
     * True only after oldVersionUI runs; it routes the time row's click to the old picker.
     */
    private boolean isOldVersion;

    private Context context;

    /**
     * Set true only when the server reports or accepts the on state, and false otherwise; the
     * new-version time picker opens only while it is true.
     */
    private boolean checked;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_auto_sign_manage);
        // Kept so the anonymous callbacks below can reach the activity for dialogs, requests and
        // preferences.
        context = this;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        area_title_back_about = (LinearLayout) findViewById(R.id.area_title_back_about);
        setting_auto_sign_switch = (Switch) findViewById(R.id.setting_auto_sign_switch);
        rl_auto_sign = (RelativeLayout) findViewById(R.id.rl_auto_sign);
        auto_sign_end_time = (TextView) findViewById(R.id.auto_sign_end_time);
        auto_sign_tip = (TextView) findViewById(R.id.auto_sign_tip);
        setting_time_choose_ll = (LinearLayout) findViewById(R.id.setting_time_choose_ll);
    }

    @Override
    protected void setListener() {
        area_title_back_about.setOnClickListener(this);
        setting_time_choose_ll.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void initData() {
        // Runs after initView and setListener in BaseActivity's fixed order, so initUI can already
        // touch the views.
        Intent intent = getIntent();
        baseUrl = intent.getStringExtra("baseUrl");
        appid = intent.getStringExtra("serviceId");
        serverVersion = intent.getStringExtra("version");
        token = intent.getStringExtra("accessToken");
        msspid = intent.getStringExtra("msspID");
        pin = intent.getStringExtra("pin");
        autoSignExpire = intent.getStringExtra("autoSignExpire");
        initUI();
    }

    /**
     * Tells the Flutter side to log out, then closes this screen; it is reached only from the
     * expired-token dialog's confirm button.
     */
    private void finishLoginOut() {
        Map<Object, Object> params = new HashMap();
        params.put("type", autoSignManageNativeEventTypeLoginOut);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, params);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.area_title_back_about:
                this.finish();
                break;
            case R.id.setting_time_choose_ll:
                // At most one branch runs: the new flow never sets isOldVersion, and the old flow
                // never sets checked, so old-version users always get the number picker.
                if (checked) {
                    newVersionTimeSelect();
                }
                if (isOldVersion) {
                    oldVersionTimeSelect();
                }

                break;
            default:
                break;
        }
    }

    private void initUI() {

        //serverVersion 大于2.0版本新增功能
        if (Float.parseFloat(this.serverVersion) > 2.0f) {
            if (TextUtils.isEmpty(autoSignExpire)) {
                long currentTimeMillis = System.currentTimeMillis();
                Date currentDate = new Date(currentTimeMillis);
                Calendar calendar = Calendar.getInstance();
                // Default expiry is midnight 30 days ahead, counted in seconds from now; for
                // example, at 15:30 the target is 00:00 thirty days later, so 29 days and 8.5
                // hours, giving 2536200. Milliseconds are not cleared and the integer division
                // drops them.
                calendar.setTimeInMillis(currentTimeMillis + 30L * 24 * 60 * 60 * 1000);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                autoSignExpire = "" + (calendar.getTimeInMillis() - currentDate.getTime()) / 1000L;
            }
            newVersionUI();
        } else {
            oldVersionUI();
        }
    }

    private void newVersionUI() {
        rl_auto_sign.setVisibility(View.VISIBLE);
        isOldVersion = false;
        // The query goes out before the listener is attached, and its callback sets the switch in
        // code; the isPressed check below keeps that from sending another request.
        getSignSwitchStatus();
        setting_auto_sign_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked calls made from the server callbacks below also fire this listener;
                // only a real user touch goes on to a request.
                if (!buttonView.isPressed()) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Calendar calendar = Calendar.getInstance();
                // The end time sent when switching is always one day after now, to the minute.
                calendar.add(Calendar.DATE, 1);
                String endTime = sdf.format(calendar.getTime());
                AutoSignSettingRequest request = new AutoSignSettingRequest();
                // Turning off needs no PIN; turning on first passes a PIN challenge and only then
                // sends the START request.
                if (!isChecked) {
                    AndroidUtils.showProgressDialog(context);
                    request.setVersion("1.1.0");
                    request.setAccessToken(token);
                    request.setEndTime(endTime);
                    request.setOperateType("CLOSED");
                    OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/autoSignSwitchAndUpdateTime", JsonUtil.object2Json(request), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
                        @Override
                        public void onSuccess(ResponseBase response) {
                            AndroidUtils.closeProgressDialog();
                            // The status is compared as a string here; a 200 means the server
                            // accepted the close, so the screen shows the off state.
                            if (response != null && "200".equals(response.getStatus())) {
                                auto_sign_end_time.setText("");
                                auto_sign_tip.setText("服务中自动签名未开启");
                                checked = false;
                            } else if (response.getStatus().equals("89005009")) {//token失效
                                // Clears the stored token and PIN so the next start needs a fresh
                                // login; the dialog's confirm then hands logout to Flutter.
                                AppShareUtil.setInfo(context, "TOKEN", "");
                                AppShareUtil.setInfo(context, "USER_PIN", "");
                                // The dialog is built on NativeRouter's context, not this
                                // activity.
                                UnifyDialog unifyDialog = new UnifyDialog(NativeRouter.getContext());
                                unifyDialog.setTitle("提示");
                                unifyDialog.setMessage("本次登录时效己到期，为了确保您的使用安全使用，请重新登录。");
                                unifyDialog.setOnSureClickListener("确定", v -> {
                                    finishLoginOut();
                                });
                                unifyDialog.show();
                            } else if (response.getStatus().equals("89003070")) {
                                showShortToast("" + response.getMessage());
                                auto_sign_end_time.setText("");
                                auto_sign_tip.setText("服务中自动签名未开启");
                                checked = false;
                            } else {
                                showShortToast("" + response.getMessage());
                                //还原开关状态
                                setting_auto_sign_switch.setChecked(true);
                                checked = true;
                                auto_sign_end_time.setText("当前截止时间 " + endTime);
                                auto_sign_tip.setText("服务中自动签名已开启");
                            }
                        }

                        @Override
                        public void onFailure(String e) {
                            AndroidUtils.closeProgressDialog();
                            showShortToast("服务异常:" + e);
                            //还原开关状态
                            setting_auto_sign_switch.setChecked(true);
                            checked = true;
                        }
                    });
                } else {
                    // Enabling needs the user's PIN to pass the SDK challenge for this account id
                    // before the request is sent.
                    SignetCossApi.getCossApiInstance(appid, baseUrl).cossSignChallengePinBackPin(
                            context,
                            msspid,
                            pin,
                            new CossSignPinCallBack() {
                                @Override
                                public void onCossSignPin(CossSignPinResult cossSignPinResult) {
                                    // Only this error code lets the START request go out; any
                                    // other code shows the SDK's message and sets the switch back
                                    // off.
                                    if (cossSignPinResult.getErrCode().equalsIgnoreCase("0x00000000")) {
                                        AndroidUtils.showProgressDialog(context);
                                        request.setVersion("1.1.0");
                                        request.setAccessToken(token);
                                        request.setEndTime(endTime);
                                        request.setOperateType("START");
                                        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/autoSignSwitchAndUpdateTime", JsonUtil.object2Json(request), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
                                            @Override
                                            public void onSuccess(ResponseBase response) {
                                                AndroidUtils.closeProgressDialog();
                                                // A 200 shows the one-day end time that was sent and
                                                // marks the state on.
                                                if (response != null && "200".equals(response.getStatus())) {
                                                    auto_sign_end_time.setText("当前截止时间 " + endTime);
                                                    auto_sign_tip.setText("服务中自动签名已开启");
                                                    checked = true;
                                                } else if (response.getStatus().equals("89005009")) {//token失效
                                                    AppShareUtil.setInfo(context, "TOKEN", "");
                                                    AppShareUtil.setInfo(context, "USER_PIN", "");
                                                    UnifyDialog unifyDialog = new UnifyDialog(NativeRouter.getContext());
                                                    unifyDialog.setTitle("提示");
                                                    unifyDialog.setMessage("本次登录时效己到期，为了确保您的使用安全使用，请重新登录。");
                                                    unifyDialog.setOnSureClickListener("确定", v -> {
                                                        finishLoginOut();
                                                    });
                                                    unifyDialog.show();
                                                } else {
                                                    showShortToast("" + response.getMessage());
                                                    setting_auto_sign_switch.setChecked(false);
                                                    auto_sign_end_time.setText("");
                                                    auto_sign_tip.setText("服务中自动签名未开启");
                                                    checked = false;
                                                }
                                            }

                                            @Override
                                            public void onFailure(String e) {
                                                AndroidUtils.closeProgressDialog();
                                                showShortToast("服务异常:" + e);
                                                // On transport failure the switch goes back off, but
                                                // the texts are not changed.
                                                setting_auto_sign_switch.setChecked(false);
                                                checked = false;
                                            }
                                        });
                                    } else {
                                        showShortToast(cossSignPinResult.getErrMsg());
                                        setting_auto_sign_switch.setChecked(false);
                                        checked = false;
                                    }
                                }
                            });
                }
            }
        });
    }

    private void oldVersionUI() {
        // The switch row is hidden, but the time row stays clickable and, through isOldVersion,
        // opens the number picker.
        rl_auto_sign.setVisibility(View.GONE);
        auto_sign_tip.setText("当前自动签名需\n服务端进行开关与管理");
        isOldVersion = true;
    }

    /**
     * Asks the server for the current on/off state and end time; it only updates the screen and
     * never changes the server.
     */
    private void getSignSwitchStatus() {
        RequestBase loginRequestBase = new RequestBase();
        loginRequestBase.setAccessToken(token);
        loginRequestBase.setTransId("");
        loginRequestBase.setVersion("1.1.0");
        AndroidUtils.showProgressDialog(context);
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/queryPerAutoSignRegion", JsonUtil.object2Json(loginRequestBase), AutoSignTimeQueryResponse.class, new HttpResultCallBack<AutoSignTimeQueryResponse>() {
            @Override
            public void onSuccess(AutoSignTimeQueryResponse response) {
                AndroidUtils.closeProgressDialog();
                String endTime = "";
                String autoSignStatus = "";
                // Here the status is compared as a number, not the string form the other responses
                // use.
                if (response != null && 200 == response.getStatus()) {
                    endTime = response.getData().getEndTime();
                    autoSignStatus = response.getData().getAutoSignStatus();
                } else {
                    showShortToast(response.getMessage());
                    auto_sign_end_time.setText("");
                    auto_sign_tip.setText("服务中自动签名未开启");
                    setting_auto_sign_switch.setChecked(false);
                    checked = false;
                }
                // Only "STARTED" counts as on; any other or empty status shows off.
                if (autoSignStatus.equals("STARTED")) {
                    auto_sign_end_time.setText("当前截止时间 " + endTime);
                    auto_sign_tip.setText("服务中自动签名已开启");
                    setting_auto_sign_switch.setChecked(true);
                    checked = true;
                } else {
                    auto_sign_end_time.setText("");
                    auto_sign_tip.setText("服务中自动签名未开启");
                    setting_auto_sign_switch.setChecked(false);
                    checked = false;
                }
            }

            @Override
            public void onFailure(String e) {
                // On failure the switch and checked keep their previous values, which are off on
                // first load.
                AndroidUtils.closeProgressDialog();
                showShortToast("服务异常:" + e);
            }
        });
    }

    private void newVersionTimeSelect() {
        // autoSignExpire is in seconds; it must parse as a long, and maxDate is now plus that many
        // seconds.
        long timeStamp = Long.parseLong(autoSignExpire);
        Date maxDate = new Date(System.currentTimeMillis() + timeStamp * 1000);
        TimeSelectNumberPickerDialog pickerDialog = new TimeSelectNumberPickerDialog(context,
                maxDate, new TimeSelectNumberPickerDialog.TimeSelectCallback() {
            @Override
            public void onResult(String endTime) {
                // The picker returns "overtime" instead of a time when the choice passes maxDate;
                // that case and any time StringUtil.isFutureTime rejects stop before a request.
                if ("overtime".equalsIgnoreCase(endTime)) {
                    showShortToast("所设置时间超出最大期限");
                } else if (!StringUtil.isFutureTime(endTime)) {
                    showShortToast("请设置未来的时间");
                } else {
                    AndroidUtils.showProgressDialog(context);
                    AutoSignSettingRequest request = new AutoSignSettingRequest();
                    request.setVersion("1.1.0");
                    request.setAccessToken(token);
                    request.setEndTime(endTime);
                    // UPDATE only moves the end time; checked is left as is and stays true, since
                    // this picker opens only in the on state.
                    request.setOperateType("UPDATE");
                    OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/autoSignSwitchAndUpdateTime", JsonUtil.object2Json(request), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
                        @Override
                        public void onSuccess(ResponseBase response) {
                            AndroidUtils.closeProgressDialog();
                            if (response != null && "200".equals(response.getStatus())) {
                                showShortToast("设置成功");
                                auto_sign_end_time.setText("当前截止时间 " + endTime);
                                auto_sign_tip.setText("服务中自动签名已开启");
                            } else {
                                showShortToast("" + response.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(String e) {
                            AndroidUtils.closeProgressDialog();
                            showShortToast("服务异常:" + e);
                        }
                    });
                }
            }
        });
        // The window is adjusted after show(), making the dialog a full-width white sheet at the
        // bottom of the screen.
        pickerDialog.show();
        Window window = pickerDialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(R.color.white);//设置窗口背景为白色
        window.setGravity(Gravity.BOTTOM);//设置窗口在底部
    }

    private void oldVersionTimeSelect() {
        // Old flow order: pick a number, pass the PIN challenge, then upload; the picked value is
        // lost if the PIN check fails.
        new SingleNumberPickerDialog(context, new SingleNumberPickerDialog.TimeSelectCallback() {
            @Override
            public void onResult(String autoSignTime) {
                SignetCossApi.getCossApiInstance(appid, baseUrl).cossSignChallengePinBackPin(
                        context,
                        msspid,
                        pin,
                        new CossSignPinCallBack() {
                            @Override
                            public void onCossSignPin(CossSignPinResult cossSignPinResult) {
                                if (cossSignPinResult.getErrCode().equalsIgnoreCase("0x00000000")) {
                                    // The picker's string must parse as an int.
                                    uploadAutoSignTime(Integer.parseInt(autoSignTime));
                                } else {
                                    showShortToast(cossSignPinResult.getErrMsg());
                                }
                            }
                        });
            }
        }).show();
    }

    private void uploadAutoSignTime(int autoSignTime) {
        AutoSignTimeRequest loginRequestBase = new AutoSignTimeRequest();
        // The picked number is multiplied by 60 before sending; for example, 5 is sent as "300".
        loginRequestBase.setTimeRegion((autoSignTime * 60) + "");
        loginRequestBase.setAccessToken(token);
        loginRequestBase.setVersion("1.1.0");
        AndroidUtils.showProgressDialog(context);
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/updatePerAutoSignRegion", JsonUtil.object2Json(loginRequestBase), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
            @Override
            public void onSuccess(ResponseBase response) {
                AndroidUtils.closeProgressDialog();
                if (response != null && "200".equals(response.getStatus())) {
                    showShortToast("设置成功");
                } else {
                    showShortToast("" + response.getMessage());
                }
            }

            @Override
            public void onFailure(String e) {
                AndroidUtils.closeProgressDialog();
                showShortToast("服务异常:" + e);
            }
        });
    }

}
