/*
 * Lets the user pick a person and an end time, then sends an authorization request for them.
 * Typing in, or tapping, the name field posts a keyword query to the department-user endpoint.
 * Matches appear in a popup list under the field, built through MyAutoCompleteTvAdapter. The time
 * row opens a picker limited to a window of seconds from now. confirm checks the name, the time
 * and the static mobile value, then posts to the add-authorization endpoint. The public static
 * fields mobile and isClick are shared across instances; the text watcher and confirm read them,
 * and onDestroy resets them. For one server status, both requests clear the stored student session
 * and hand control back to Flutter.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.adpter.MyAutoCompleteTvAdapter;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.authorization.AddAuthorizationRequest;
import cn.org.bjca.signet.unify.app.protocol.authorization.AddAuthorizationResponse;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryDepartmentUserRequest;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryDepartmentUserResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.StringUtil;
import cn.org.bjca.signet.unify.app.view.TimeSelectNumberPickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizeActivity extends BaseActivity implements View.OnClickListener {
    private static final int STUDENT = 0;
    private static final int TEACHER = 1;
    private ImageView iv_authorize_add_back;
    private Button btn_auth_finish;
    /**
     * authorizeExpire is a count of seconds from now, kept as text; it comes from shared
     * preferences, or setTime computes it when that is empty.
     */
    private String baseUrl, token, authType, authorizeExpire;
    /**
     * Read from the intent: 1 titles the page as a new authorization, 0 as an initiated one and
     * hides the tip row and divider; confirm only submits when it is 0.
     */
    private int authStatus;
    private EditText et_auth_name;
    private TextView tv_auth_mobile, area_title;
    private TextView tv_auth_time;
    private LinearLayout ll_auth_tip;
    private View view_line;
    private Context context;
    /**
     * Holds the selected person's mobile; within this class it is only ever cleared, and confirm
     * refuses to submit while it is empty.
     */
    public static String mobile;
    /**
     * While true, text changes in the name field neither clear the selected mobile nor start a new
     * search.
     */
    public static boolean isClick;
    private PopupWindow popupWindow;
    private List<QueryDepartmentUserResponse.DataBean> data;
    private MyAutoCompleteTvAdapter myAutoCompleteTvAdapter;
    /**
     * Snapshot of the name text before the latest edit, compared in afterTextChanged.
     */
    private String beforeTextChanged = "";

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_authorize);
        context = this;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        iv_authorize_add_back = (ImageView) findViewById(R.id.iv_authorize_add_back);
        ll_auth_tip = (LinearLayout) findViewById(R.id.ll_auth_tip);
        view_line = findViewById(R.id.view_line);
        area_title = (TextView) findViewById(R.id.area_title);
        btn_auth_finish = (Button) findViewById(R.id.btn_auth_finish);
        et_auth_name = (EditText) findViewById(R.id.et_auth_name);
        tv_auth_mobile = (TextView) findViewById(R.id.tv_auth_mobile);
        tv_auth_time = (TextView) findViewById(R.id.tv_auth_time);
    }

    @Override
    protected void initData() {
        baseUrl = AppShareUtil.getInfo(context, "BASE_URL");
        // getExtras() returns null when the intent carries no extras, so the launching code must
        // supply this bundle or these calls throw.
        token = this.getIntent().getExtras().getString("BUNDLE_TOKEN");
        authStatus = this.getIntent().getExtras().getInt("BUNDLE_STATUS");
        authType = this.getIntent().getExtras().getString("BUNDLE_AUTH_TYPE");
        authorizeExpire = AppShareUtil.getInfo(this, "AUTHORIZE_EXPIRE");
        if (authStatus == 1) {
            area_title.setText("新增授权");
        } else if (authStatus == 0) {
            area_title.setText("发起授权");
            ll_auth_tip.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
        }
        // Returning false lets the EditText still handle the touch itself (cursor, keyboard); on
        // ACTION_UP it also searches with the current text, so a tap shows suggestions even before
        // typing, and an empty field sends an empty keyword.
        et_auth_name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        et_auth_name.setFocusableInTouchMode(true);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        search(et_auth_name.getText().toString().trim());
                    }
                    break;
                    default:
                        break;
                }
                return false;
            }
        });
        et_auth_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    AndroidUtils.hideKeyboard(v);
                }
            }
        });
        et_auth_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stored as a String so afterTextChanged can tell a real edit from a set to the
                // same text.
                beforeTextChanged = s + "";
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: after picking "王明", deleting one character changes the text, so the
                // shown and stored mobile are cleared and confirm rejects until a list entry is
                // chosen again.
                if (!isClick) {
                    if (!beforeTextChanged.equals(s + "")) {
                        tv_auth_mobile.setText("");
                        mobile = "";
                    }
                }
                // Each edit made while isClick is false sends a new query, so every keystroke is
                // one network request with its own progress dialog.
                if (!isClick) {
                    search(s.toString().trim());
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                    }
                }
            }
        });
    }

    @Override
    protected void setListener() {
        iv_authorize_add_back.setOnClickListener(this);
        btn_auth_finish.setOnClickListener(this);
        et_auth_name.setOnClickListener(this);
        tv_auth_mobile.setOnClickListener(this);
        tv_auth_time.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_authorize_add_back:
                AndroidUtils.hideKeyboard(v);
                this.finish();
                break;
            case R.id.btn_auth_finish:
                confirm();
                break;
            case R.id.tv_auth_time:
                setTime();
                break;
            default:
                break;
        }
    }

    /**
     * 确认
     */
    private void confirm() {
        String name = et_auth_name.getText().toString().trim();
        // Reads the static field into a local of the same name; the checks below run in order
        // name, time, mobile, so a typed name that was never picked from the list fails on the
        // third.
        String mobile = this.mobile;
        String endTime = tv_auth_time.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showShortToast("请选择用户名");
            return;
        }
        if (TextUtils.isEmpty(endTime)) {
            showShortToast("请选择授权时间");
            return;
        }
        if (TextUtils.isEmpty(mobile)) {
            showShortToast("请选择正确的用户名");
            return;
        }
        // A request is sent only when authType is "AUTH_INITIATE" and authStatus is 0; any other
        // pair returns without a message.
        if ("AUTH_INITIATE".equals(authType)) {
            if (authStatus == 1) {

            } else if (authStatus == 0) {
                InitiateAuthor(name, mobile, endTime);
            }
        }
    }

    /**
     * 设置时间
     */
    private void setTime() {
        // With no stored window, it defaults to the seconds from now until midnight starting the
        // day 30 days ahead: at 15:30 that is 2,592,000 − 55,800 = 2,536,200 seconds, truncated by
        // the integer division.
        if (TextUtils.isEmpty(authorizeExpire)) {
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);//获取当前时间
            Calendar calendar = Calendar.getInstance();
            // The long literal 30l keeps the product in long arithmetic; as int, 30·24·60·60·1000
            // = 2,592,000,000 would pass Integer.MAX_VALUE (2,147,483,647) and overflow.
            calendar.setTimeInMillis(currentTimeMillis + 30l * 24 * 60 * 60 * 1000);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // The computed window is cached in the field, so later calls reuse the same seconds
            // and add them to the new current time.
            authorizeExpire = "" + (calendar.getTimeInMillis() - date.getTime()) / 1000;//获取截止时间
        }
        // Long.parseLong throws NumberFormatException if the stored preference is not a plain
        // integer.
        long l = Long.parseLong(authorizeExpire);
        Date date = new Date(System.currentTimeMillis() + l * 1000);
        // The dialog gets now plus the window; its callback gets either the literal "overtime" or
        // a picked time, which must also lie in the future to be accepted.
        final TimeSelectNumberPickerDialog dialog = new TimeSelectNumberPickerDialog(this, date, new TimeSelectNumberPickerDialog.TimeSelectCallback() {
            @Override
            public void onResult(String time) {
                if ("overtime".equalsIgnoreCase(time)) {
                    showShortToast("所设置时间超出最大期限");
                } else if (StringUtil.isFutureTime(time)) {
                    // Adds a seconds part to the picked value; this text is what confirm later
                    // sends as endTime.
                    tv_auth_time.setText(time + ":00");
                } else {
                    showShortToast("请设置未来的时间");
                }
            }
        });
        dialog.show();
        // The window is taken after show() and set to full width, white and bottom-aligned, so the
        // picker opens as a bottom sheet.
        Window window = dialog.getWindow();
        window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(R.color.white);
        window.setGravity(Gravity.BOTTOM);
    }

    /**
     * 查询
     *
     * @param searchText
     */
    private void search(String searchText) {
        QueryDepartmentUserRequest request = new QueryDepartmentUserRequest();
        request.setUsernameKeyword(searchText);
        request.setAccessToken(token);
        AndroidUtils.showProgressDialog(context);
        // Closes any list from the previous result before the new query is sent.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/queryDepartmentUser", JsonUtil.object2Json(request),
                QueryDepartmentUserResponse.class, new HttpResultCallBack<QueryDepartmentUserResponse>() {
                    @Override
                    public void onSuccess(final QueryDepartmentUserResponse queryDepartmentUserResponse) {
                        // Success and failure both close the progress dialog first, whatever the
                        // response holds.
                        AndroidUtils.closeProgressDialog();
                        if (queryDepartmentUserResponse == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showShortToast("服务端返回异常");
                                }
                            });
                        } else if (200 == queryDepartmentUserResponse.getStatus()) {
                            // data is replaced by each response; a null or empty list shows no
                            // popup, and the old one was already dismissed.
                            data = queryDepartmentUserResponse.getData();
                            if (data != null && data.size() != 0) {
                                View contentView = getLayoutInflater().inflate(R.layout.popup_authorization_people, null);
                                // The popup matches the name field's width and is given a fixed
                                // height of 800 pixels below.
                                popupWindow = new PopupWindow(contentView, et_auth_name.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                                // The adapter gets the mobile view, the name field and this popup,
                                // so a chosen row can fill them in and close the list.
                                myAutoCompleteTvAdapter = new MyAutoCompleteTvAdapter(context, data, tv_auth_mobile, et_auth_name, popupWindow);
                                ListView lv_authorization_people = (ListView) contentView.findViewById(R.id.lv_authorization_people);
                                lv_authorization_people.setAdapter(myAutoCompleteTvAdapter);
                                // A non-focusable popup leaves focus in the name field, so typing
                                // can go on while the list is open; the keyboard is shown again
                                // for that.
                                popupWindow.setFocusable(false);
                                popupWindow.setTouchable(true);
                                popupWindow.setOutsideTouchable(true);
                                popupWindow.setHeight(800);
                                popupWindow.showAsDropDown(et_auth_name);
                                AndroidUtils.showKeyboard(et_auth_name);
                            }
                        } else if (89005009 == queryDepartmentUserResponse.getStatus()) {
                            // For this status the stored student token, name and login flag are
                            // cleared before the server message is shown and the screen is left
                            // through finishAuth.
                            AppShareUtil.setInfo(context, "STUDENT_TOKEN", "");
                            AppShareUtil.setInfo(context, "STUDENT_NAME", "");
                            AppShareUtil.setInfo(context, "STUDENT_LOGIN_STATUE", "false");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showShortToast(queryDepartmentUserResponse.getMessage());
                                }
                            });
                            finishAuth();
                        } else if (890070013 == queryDepartmentUserResponse.getStatus()) {
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any other status shows the server's message and leaves the
                                    // list closed.
                                    showShortToast(queryDepartmentUserResponse.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(String e) {
                        AndroidUtils.closeProgressDialog();
                        showShortToast(e);
                    }
                });
    }

    /**
     * 发起指定授权
     *
     * @param name
     * @param mobile
     * @param endTime
     */
    private void InitiateAuthor(String name, String mobile, String endTime) {
        AddAuthorizationRequest request = new AddAuthorizationRequest();
        request.setAccessToken(token);
        request.setName(name);
        request.setMobile(mobile);
        request.setEndTime(endTime);
        AndroidUtils.showProgressDialog(context);
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/addAuthorization", JsonUtil.object2Json(request),
                AddAuthorizationResponse.class, new HttpResultCallBack<AddAuthorizationResponse>() {
                    @Override
                    public void onSuccess(final AddAuthorizationResponse addAuthorizationResponse) {
                        AndroidUtils.closeProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On 200 a tips dialog opens whose button closes the activity.
                                if (200 == addAuthorizationResponse.getStatus()) {
                                    String authTipsConent = authStatus == 0 ? "授权申请成功" : "授权成功";
                                    DialogUtil.showTipsDialog(AuthorizeActivity.this, authTipsConent, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AuthorizeActivity.this.finish();
                                        }
                                    });
                                } else if (89005009 == addAuthorizationResponse.getStatus()) {
                                    // Same session reset as in search: stored student keys
                                    // cleared, message shown, then back to the Flutter root.
                                    AppShareUtil.setInfo(context, "STUDENT_TOKEN", "");
                                    AppShareUtil.setInfo(context, "STUDENT_NAME", "");
                                    AppShareUtil.setInfo(context, "STUDENT_LOGIN_STATUE", "false");
                                    showShortToast(addAuthorizationResponse.getMessage());
                                    finishAuth();
                                } else {
                                    // Other statuses show the server message in a dialog and keep
                                    // the screen open, so the user can change the input and retry.
                                    DialogUtil.showTipsDialog(AuthorizeActivity.this, addAuthorizationResponse.getMessage());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String e) {
                        AndroidUtils.closeProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Network errors only toast the error text; the entered name,
                                // mobile and time stay as they are.
                                showShortToast(e);
                            }
                        });
                    }
                });
    }

    /**
     * Sends an event with type 1 on NativeRouter's root-page channel, then closes this activity.
     */
    private void finishAuth() {
        Map<Object, Object> map = new HashMap();
        map.put("type", 1);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, map);
        this.finish();
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static fields outlive this instance, so they are reset here; the next opening starts
        // with no selected mobile and with the text watcher active.
        mobile = null;
        isClick = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
