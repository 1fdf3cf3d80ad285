/*
 * Student home screen: it reads the service address, session token, user name and password
 * settings saved in AppShareUtil, then shows a greeting and, when conditions allow, a
 * change-password entry. Each time the page resumes it queries the authorization list. The handler
 * shows the current authorizer, restoring the choice saved under BUNDLE_KEY_BUSINESS_ID or falling
 * back to the first entry. Scanning a QR code sends a delegated-signature request using the
 * selected authorizerId. Switching authorizer re-queries the list and opens a picker whose choice
 * updates these same fields. Every exit triggered here goes through finishStudent, which notifies
 * the Flutter root page before finishing.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.consts.AppConsts;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.interfaces.IAuthorizerList;
import cn.org.bjca.signet.unify.app.protocol.authorization.AuthorizSignRequest;
import cn.org.bjca.signet.unify.app.protocol.authorization.AuthorizSignResponse;
import cn.org.bjca.signet.unify.app.protocol.authorization.QueryAuthorListResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.ServiceUtil;
import cn.org.bjca.signet.unify.app.utils.StringUtil;
import cn.org.bjca.signet.unify.app.utils.XiaomiUtil;
import cn.org.bjca.signet.unify.app.view.AuthorizerDialog;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;
import cn.org.bjca.signet.unify.app.view.UpdatePasswordDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 学生端页面
 * @Package: cn.org.bjca.signet.unify.app.activity
 */
public class StudentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message code for the query started by the switch-authorizer button. It sends the same
     * request as the resume query but is told apart in the handler by this code, so only this path
     * opens the picker dialog.
     */
    private final static int QUERY_STUDENT_AUTHORIZE_LIST = 1002;

    /**
     * 返回箭头
     */
    private ImageView student_home_quit;
    /**
     * 当前扫码页面
     */
    private StudentActivity context;
    /**
     * 扫码签名
     */
    private LinearLayout ll_scan_sign;
    /**
     * 管理授权
     */
    private LinearLayout ll_accredit_manage;
    /**
     * 显示当前用户名
     */
    private TextView student_name;
    /**
     * 服务地址
     */
    private String url;
    /**
     * 后台地址
     */
    private String baseUrl;
    /**
     * 当前用户名
     */
    private String studentName;
    /**
     * 用户 token
     */
    private String token;
    /**
     * 授权列表
     */
    private List<QueryAuthorListResponse.DataBean.DataListBean> lists;
    /**
     * 授权管理
     */
    private LinearLayout ll_authorization_student;

    /**
     * 授权展示为空
     */
    private LinearLayout ll_receive_null;
    /**
     * 授权代用，授权人代用
     */
    private TextView tv_receive_auth;
    /**
     * 列表切换
     */
    private LinearLayout ll_student_qiehuan;
    /**
     * 当前授权时间
     */
    private TextView tv_receive_auth_time;
    /**
     * Request code for the camera permission request. onRequestPermissionsResult matches it to
     * resume scanning or to explain the denial.
     */
    private final int QRSCAN_REQ_CAMERA_PERMISSION = 2;
    /**
     * Kept as a field so the picker's own callback can dismiss it after a selection.
     */
    private AuthorizerDialog authorizerDialog;
    /**
     * Identifier sent in authorizeSign. The handler sets it, either from the restored or first
     * entry or from the picker choice.
     */
    private String authorizerId;
    private String authorizerName;
    private String endTime;
    /**
     * Set true whenever a successful query returns a non-empty list, and false on an empty list or
     * an error status.
     */
    private boolean isAuthorised = false;
    /**
     * Selected authorization's business ID. The picker writes it to storage, so the next resume
     * query can restore the same authorizer if the list still contains it.
     */
    private String businessId = "";
    /**
     * 分割线
     */
    private View view_line;
    /**
     * 修改密码布局
     */
    private LinearLayout ll_update_password;
    /**
     * 密码复杂度
     */
    private String passwordComplex;
    /**
     * Server-wide complexity setting. "complex" opens the dialog with complex rules, and "smsCode"
     * hides the change-password entry.
     */
    private String passwordComplexity;
    /**
     * Holds "1.0" only until initData overwrites it with the stored value, which may be empty.
     */
    private String serverVersion = "1.0";

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_student);
        // Keeps a reference to this activity for listeners, handler code and callbacks to use as
        // their context.
        context = this;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        student_home_quit = findViewById(R.id.student_home_quit);
        student_name = findViewById(R.id.student_name);
        ll_scan_sign = findViewById(R.id.ll_scan_sign);
        ll_accredit_manage = findViewById(R.id.ll_accredit_manage);
        ll_authorization_student = findViewById(R.id.ll_authorization_student);
        ll_receive_null = findViewById(R.id.ll_receive_null);
        tv_receive_auth = findViewById(R.id.tv_receive_auth);
        ll_student_qiehuan = findViewById(R.id.ll_student_qiehuan);
        tv_receive_auth_time = findViewById(R.id.tv_receive_auth_time);
        view_line = findViewById(R.id.view_line);
        ll_update_password = (LinearLayout) findViewById(R.id.ll_update_password);
    }

    @Override
    protected void setListener() {
        student_home_quit.setOnClickListener(this);
        ll_scan_sign.setOnClickListener(this);
        ll_accredit_manage.setOnClickListener(this);
        ll_student_qiehuan.setOnClickListener(this);
        ll_update_password.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void initData() {
        //获取服务端URL
        url = AppShareUtil.getInfo(context, "SERVICE_URL");

        // Without a service address nothing else can work. The page leaves through finishStudent,
        // and the return skips loading the other settings.
        if (StringUtil.isEmpty(url)) {
            finishStudent();
            return;
        }
        baseUrl = AppShareUtil.getInfo(context, "BASE_URL");
        //获取当前用户名
        studentName = AppShareUtil.getInfo(context, "STUDENT_NAME");

        student_name.setText("欢迎, " + studentName);

        //获取用户token
        token = AppShareUtil.getInfo(context, "STUDENT_TOKEN");
        // The version is stored as text and parsed as a float just below. The empty check before
        // parsing covers a missing value.
        serverVersion = AppShareUtil.getInfo(context, "VERSION");

        passwordComplexity = AppShareUtil.getInfo(context, "PASSWORD_COMPLEXITY");
        passwordComplex = AppShareUtil.getInfo(context, "STUDENT_PASSWORD_COMPLEXITY");
        //服务端版本大于2.0且密码复杂度不是“smsCode”时，显示修改密码入口
        if (!StringUtil.isEmpty(serverVersion) && Float.parseFloat(serverVersion) > 2.0 && !"smsCode".equalsIgnoreCase(passwordComplexity)) {
            // Example: version "2.1" with complexity "complex" shows the entry. Version "2.0"
            // fails the strict greater-than test and hides it. Any version hides it when
            // complexity is "smsCode".
            view_line.setVisibility(View.VISIBLE);
            ll_update_password.setVisibility(View.VISIBLE);

            // A student-level flag of "default" opens the dialog at once on entry. The server-wide
            // setting then picks complex or simple rules.
            if ("default".equalsIgnoreCase(passwordComplex)) {
                if ("complex".equalsIgnoreCase(passwordComplexity)) {
                    showUpdatePwdDialog(true);
                } else {
                    showUpdatePwdDialog(false);
                }
            }

        } else {
            view_line.setVisibility(View.GONE);
            ll_update_password.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        // Runs on every return to the page. The response comes back through the handler under
        // QUERY_AUTHORIZE and refreshes the displayed authorizer. It uses the token loaded in
        // initData.
        super.onResume();
        //查询授权列表
        ServiceUtil.queryAuthorList(context, token, "AUTHORIZE", AppConsts.QUERY_AUTHORIZE, handler);
        //返回刷新数据
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //退出
            case R.id.student_home_quit:
                finishStudent();
                break;
            //扫码签名
            case R.id.ll_scan_sign:
                // 进行授权判断
                if (lists != null && lists.size() > 0) {
                    // Scanning needs at least one authorization from the last query, and lists
                    // stays null until a response arrives. Runtime camera permission exists only
                    // from API 23 up, so older devices go straight to the scan.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                        if (permission == PackageManager.PERMISSION_GRANTED) {
                            startQrScan();
                        } else {
                            // The result arrives in onRequestPermissionsResult, which either
                            // starts the scan or shows the settings tip.
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, QRSCAN_REQ_CAMERA_PERMISSION);
                        }
                    } else {
                        startQrScan();
                    }

                } else {
                    showShortToast("暂无授权证书，请先申请授权");
                }
                break;
            //管理授权
            case R.id.ll_accredit_manage:
                Bundle bundle = new Bundle();
                // The list is refreshed in onResume when that page returns.
                AndroidUtils.jumpActivity(context, StudentAuthorizationManage.class, bundle, AppConsts.REQ_AUTHORIZATION_MANAGE);
                break;
            //切换授权人
            case R.id.ll_student_qiehuan:
                //查询授权列表
                ServiceUtil.queryAuthorList(context, token, "AUTHORIZE", QUERY_STUDENT_AUTHORIZE_LIST, handler);
                break;
            // 修改密码
            case R.id.ll_update_password:
                // Same choice of rule set as in initData, but without the "default" test, so a
                // manual tap always opens the dialog.
                if ("complex".equalsIgnoreCase(passwordComplexity)) {
                    showUpdatePwdDialog(true);
                } else {
                    showUpdatePwdDialog(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示修改密码弹窗
     *
     * @param type 是否为复杂密码
     */
    private void showUpdatePwdDialog(boolean type) {
        // The dialog receives the session token for its request. Touching outside does not close
        // it, so the user must use its own buttons.
        UpdatePasswordDialog updatePasswordDialog = new UpdatePasswordDialog(StudentActivity.this, token, type);
        updatePasswordDialog.setCanceledOnTouchOutside(false);
        updatePasswordDialog.show();
    }

    /**
     * 启动二维码扫描
     */
    private void startQrScan() {
        // Runtime permission alone is not enough here. The app-op check for "android:camera" must
        // also pass, otherwise a dialog tells the user where in system settings to enable the
        // camera.
        if (XiaomiUtil.checkAppops(context, "android:camera")) {
            // The tip names the authorizer whose certificate the signature will use, taken from
            // the latest selection made in the handler.
            String tip = "即将代用 " + authorizerName + " 授权的证书\n" + "进行扫码签名";

            SignetQrApi.useQrFunc(new QrBaseCallBack(context, tip) {
                @Override
                public void onQrResult(QrResultBean bean) {

                    // Only the success error code leads to parsing the QR content. Any other
                    // non-null result is reported as a toast.
                    if (bean != null && bean.getErrCode().equalsIgnoreCase("0x00000000")) {

                        if (bean.getErrCode().equalsIgnoreCase("0x00000000")) {

                            // The sign job ID is extracted from the scanned content. An empty
                            // result means the format was not recognized, so no request is sent.
                            String signJobId = JsonUtil.parseJson(bean.getQrCode());
                            if (TextUtils.isEmpty(signJobId)) {
                                showShortToast("无法识别此二维码格式");
                            } else {
                                authorizeSign(signJobId);
                            }
                        }
                    } else if (bean != null) {
                        // The toasts are posted to the UI thread so they display whichever thread
                        // delivers the callback.
                        runOnUiThread(() -> {
                            //相机不可用
                            if (bean.getErrCode().equals("0x12200000")) {
                                Toast.makeText(context, "相机不可用，请在设置页面开启相机权限", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, bean.getErrMsg(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } else {
            XiaomiUtil.showXiaomiTipDialog(context, "请前往安全中心>授权管理>应用授权管理中,打开本应用相机权限");
        }
    }


    /**
     * 代用签名 授权签名
     */
    private void authorizeSign(String signJobId) {
        // The request combines the session token, the authorizerId selected earlier, and the job
        // ID just scanned.
        AuthorizSignRequest authorizSignRequest = new AuthorizSignRequest();
        authorizSignRequest.setAccessToken(token);
        authorizSignRequest.setAuthorizerId(authorizerId);
        authorizSignRequest.setSignJobId(signJobId);
        // The progress dialog stays up during the async post. Both onSuccess and onFailure close
        // it before doing anything else.
        AndroidUtils.showProgressDialog(context);
        OkHttpUtil.postRequestAsync(context, baseUrl + "/mobile/v1/authorizeSign", JsonUtil.object2Json(authorizSignRequest),
                AuthorizSignResponse.class, new HttpResultCallBack<AuthorizSignResponse>() {
                    @Override
                    public void onSuccess(AuthorizSignResponse authorizSignResponse) {
                        AndroidUtils.closeProgressDialog();
                        // Status handling: 200 shows a success dialog. 89005009 clears the stored
                        // session and exits. 890070009 shows an expiry dialog whose button resets
                        // isAuthorised. Anything else toasts the server message.
                        if (200 == authorizSignResponse.getStatus()) {
                            DialogUtil.showDialog(StudentActivity.this, "提示", "签名成功", null);
                        } else if (89005009 == authorizSignResponse.getStatus()) {
                            // Clears the stored token and name and sets the login flag to "false"
                            // before leaving.
                            AppShareUtil.setInfo(context, "STUDENT_TOKEN", "");
                            AppShareUtil.setInfo(context, "STUDENT_NAME", "");
                            AppShareUtil.setInfo(context, "STUDENT_LOGIN_STATUE", "false");
                            showShortToast(authorizSignResponse.getMessage());
                            finishStudent();
                        } else if (890070009 == authorizSignResponse.getStatus()) {
                            DialogUtil.showDialog(StudentActivity.this, "提示", "授权已过期，请重新申请", view -> isAuthorised = false);
                        } else {
                            showShortToast(authorizSignResponse.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        // Reached when the call itself fails rather than returning a status, so
                        // only the error text is available.
                        AndroidUtils.closeProgressDialog();
                        showShortToast(errMsg);
                    }
                });
    }

    /**
     * 退出
     */
    private void finishStudent() {
        // The Flutter root-page event carries type 1. finish is called only here, so every exit
        // this class triggers also sends this event.
        Map<Object, Object> argument = new HashMap<>();
        argument.put("type", 1);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, argument);
        finish();
    }

    /**
     * 子线程操作
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Both query codes carry a QueryAuthorListResponse in msg.obj, while
            // QUERY_AUTHOR_FAILED carries a String message.
            switch (msg.what) {
                // 切换授权人
                case QUERY_STUDENT_AUTHORIZE_LIST:
                    QueryAuthorListResponse queryAuthorListResponse = (QueryAuthorListResponse) msg.obj;
                    // The list is replaced only when data is present. The size check below then
                    // decides whether the picker opens.
                    if (200 == queryAuthorListResponse.getStatus()) {
                        if (queryAuthorListResponse.getData() != null)
                            lists = queryAuthorListResponse.getData().getDataList();
                        //判断集合是否位于空
                        if (lists != null && lists.size() > 0) {
                            isAuthorised = true;
                            // As used here, the picker returns the name at index 0, the business
                            // ID at 1 and the end time at 2. authorizerId is then looked up in
                            // lists by that business ID.
                            authorizerDialog = new AuthorizerDialog(context, lists, true, new IAuthorizerList() {
                                @Override
                                public void onResult(String[] authorizerInfo) {
                                    authorizerDialog.dismiss();
                                    tv_receive_auth.setText("正在使用 " + authorizerInfo[0] + " 的授权");
                                    tv_receive_auth_time.setText("有效截至时间：" + authorizerInfo[2]);
                                    authorizerName = authorizerInfo[0];
                                    businessId = authorizerInfo[1];
                                    authorizerId = getAuthorizerParam("authorizerId", businessId, lists);

                                    // Saving the business ID lets the next QUERY_AUTHORIZE
                                    // response restore this choice instead of defaulting to the
                                    // first entry.
                                    AppShareUtil.setInfo(context, "BUNDLE_KEY_BUSINESS_ID", businessId);
                                }
                            });
                            authorizerDialog.show();
                        } else {
                            isAuthorised = false;
                        }

                    } else if (89005009 == queryAuthorListResponse.getStatus()) {
                        // Unlike the resume query, this path exits straight away on this status,
                        // with no confirmation dialog.
                        finishStudent();
                    } else {
                        isAuthorised = false;
                        showShortToast(queryAuthorListResponse.getMessage());
                    }

                    break;
                case AppConsts.QUERY_AUTHORIZE:
                    QueryAuthorListResponse queryAuthorListResponse81 = (QueryAuthorListResponse) msg.obj;
                    if (200 == queryAuthorListResponse81.getStatus()) {
                        if (queryAuthorListResponse81.getData() != null)
                            lists = queryAuthorListResponse81.getData().getDataList();
                        //判断集合是否位于空
                        if (lists != null && lists.size() > 0) {
                            isAuthorised = true;
                            //授权列表不为空
                            ll_authorization_student.setVisibility(View.VISIBLE);
                            ll_receive_null.setVisibility(View.GONE);

                            // The saved selection is used only if it still appears in the fresh
                            // list. Example: saved "B7" with entries A1 and B7 shows B7's name,
                            // end time and ID. With only A1 in the list, A1 is shown.
                            businessId = AppShareUtil.getInfo(context, "BUNDLE_KEY_BUSINESS_ID");

                            if (!TextUtils.isEmpty(businessId) && hasAuthorizer(lists, businessId)) {

                                authorizerName = getAuthorizerParam("authorizerName", businessId, lists);
                                endTime = getAuthorizerParam("endTime", businessId, lists);
                                authorizerId = getAuthorizerParam("authorizerId", businessId, lists);

                            } else {
                                authorizerName = lists.get(0).getAuthorizerName();
                                endTime = lists.get(0).getEndTime();
                                authorizerId = lists.get(0).getAuthorizerId();
                            }
                            tv_receive_auth.setText("正在使用 " + authorizerName + " 的授权");
                            tv_receive_auth_time.setText("有效截至时间：" + endTime);


                        } else {
                            isAuthorised = false;
                            ll_authorization_student.setVisibility(View.GONE);
                            ll_receive_null.setVisibility(View.VISIBLE);
                        }
                    } else if (89005009 == queryAuthorListResponse81.getStatus()) {
                        // The dialog is built on NativeRouter's context. The page stays open until
                        // the user confirms, and only then does finishStudent run.
                        UnifyDialog exitDialog = new UnifyDialog(NativeRouter.getContext());
                        exitDialog.setTitle("提示");
                        exitDialog.setMessage("本次登录时效己到期，为了确保您的使用安全使用，请重新登录。");
                        exitDialog.setOnSureClickListener("确定", view -> {
                            finishStudent();
                        });
                        exitDialog.show();
                    } else {
                        showShortToast(queryAuthorListResponse81.getMessage());
                        isAuthorised = false;
                    }

                    break;
                case AppConsts.QUERY_AUTHOR_FAILED:
                    // Failed queries deliver a plain message string rather than a response object.
                    showShortToast((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 判断 业务ID是否存在证书列表中
     *
     * @param lists
     * @param businessId
     * @return true:存在 false:不存在
     */
    private boolean hasAuthorizer(List<QueryAuthorListResponse.DataBean.DataListBean> lists, String businessId) {
        // Linear, case-insensitive scan. businessId must be non-null, which the caller ensures
        // with its non-empty check.
        for (int i = 0; i < lists.size(); i++) {
            if (businessId.equalsIgnoreCase(lists.get(i).getBusinessId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据业务ID获取授权人证书的指定字段
     *
     * @param name
     * @param businessId
     * @param lists
     * @return
     */
    private String getAuthorizerParam(String name, String businessId, List<QueryAuthorListResponse.DataBean.DataListBean> lists) {
        // Returns the requested field of the first entry whose business ID matches, ignoring case.
        // An unknown field name or no match gives "". Example: "endTime" with "b7" matches entry
        // "B7" and returns its end time.
        for (int i = 0; i < lists.size(); i++) {
            if (businessId.equalsIgnoreCase(lists.get(i).getBusinessId())) {
                switch (name) {
                    case "authorizerId":
                        return lists.get(i).getAuthorizerId();
                    case "authorizerName":
                        return lists.get(i).getAuthorizerName();
                    case "endTime":
                        return lists.get(i).getEndTime();
                    default:
                        return "";
                }

            }
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case QRSCAN_REQ_CAMERA_PERMISSION:
                // Only the camera was requested, so index 0 is its result. An empty array, as when
                // the request is interrupted, is treated as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 开启相机权限
                    startQrScan();
                } else {
                    // 显示提示弹窗
                    showTipDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 再次申请镜头权限
     */
    @Override
    public void showTipDialog() {

        // Cancel only closes the dialog. The settings button opens this app's details page, where
        // the permission can be granted. Because the dialog is not cancelable, one of the two
        // buttons must be chosen.
        UnifyDialog tipDialog = new UnifyDialog(context);
        tipDialog.setTitle(getResources().getString(R.string.permission_tip_title));
        tipDialog.setMessage(getResources().getString(R.string.permission_tip_msg));
        tipDialog.setOnCancelClickListener(getResources().getString(R.string.text_cancel), null);
        tipDialog.setOnSureClickListener(getResources().getString(R.string.text_setting), view -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 1);
        });
        tipDialog.setCancelable(false);
        tipDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so this page closes only through the quit arrow or the
        // session-expiry paths, all of which go through finishStudent.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
