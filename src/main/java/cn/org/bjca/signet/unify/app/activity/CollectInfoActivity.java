/*
 * Confirms a user's identity from a typed name and ID number plus a live face check, then obtains
 * a signing certificate and reports the outcome to the calling activity through a result intent.
 * On start it makes sure a service certificate is cached under "ServiceCert" and has been
 * validated against the app's certificate chain; that cached certificate later encrypts the face
 * data. Submit runs input checks, then camera permission, the live check and the verify-user
 * request. After that comes either user findback or certificate issuance from an activation code,
 * and finally the activation notice to the server. Every network step shows a progress dialog and
 * closes it in both callbacks.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.org.bjca.livecheckplugin.LivePluginInstance;
import cn.org.bjca.livecheckplugin.LiveResultCallBack;
import cn.org.bjca.signet.component.core.activity.SignetToolApi;
import cn.org.bjca.signet.component.core.bean.params.ActiveCodeBean;
import cn.org.bjca.signet.component.core.bean.results.EncryptEnvlopeResult;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.AfterActiveRequest;
import cn.org.bjca.signet.unify.app.protocol.GetServiceCertRequest;
import cn.org.bjca.signet.unify.app.protocol.GetServiceCertResponse;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;
import cn.org.bjca.signet.unify.app.protocol.VerifyUserRequest;
import cn.org.bjca.signet.unify.app.protocol.VerifyUserResponse;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.signet.unify.app.view.UnifyDialog;
import cn.org.bjca.unifysdk.signet.SignetApi;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

public class CollectInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText etName, etIdNo;
    private String serverUrl, qrCodeUrl, accessToken, mobile;

    /**
     * Event type sent to the Flutter root page when the server reports an expired session.
     */
    private final int rootPageNativeEventTypeWanLoginOut = 4;

    @Override
    protected void setLayout() {
        setContentView(R.layout.bjca_activity_signet_findback_user);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        etName = (EditText) findViewById(R.id.et_findback_name);
        etIdNo = (EditText) findViewById(R.id.et_findback_idCard);
        findViewById(R.id.btn_findback_submit).setOnClickListener(this);
        findViewById(R.id.iv_back_findback).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Both extras come from the launching intent. accessToken authorises verify-user, and
        // mobile is sent in the activation request and is also returned to the caller after a
        // findback success.
        accessToken = getIntent().getStringExtra("accessToken");
        mobile = getIntent().getStringExtra("mobile");

        SignetApi.getInstance(this).setShowPrivacy(this, false);
        serverUrl = "https://server.example:7676/ASMSServer";
        qrCodeUrl = "https://api.example";
        // Only "Online" and "Dev" change the endpoints; any other or missing SERVER_ENV value
        // keeps the defaults assigned just above, which equal the Online pair.
        String env = AppShareUtil.getInfo(this, "SERVER_ENV");
        if ("Online".equals(env)) {
            serverUrl = "https://server.example:7676/ASMSServer";
            qrCodeUrl = "https://api.example";
        } else if ("Dev".equals(env)) {
            serverUrl = "https://dev-server.example:7676/ASMSServer";
            qrCodeUrl = "https://api-dev.example:8082";
        }
    }

    @Override
    protected void processLogic() {
        qryServerCert();
    }

    /**
     * Requests a new service certificate only when none is cached or the cached one fails
     * validation against the bundled chain; a cached certificate that validates means no request
     * is made. An empty or missing chain shows a reinstall tip and skips both steps.
     */
    private void qryServerCert() {
        final byte[] p7b = Utils.getP7b(this);
        if (null == p7b || p7b.length <= 0) {
            DialogUtil.showTipsDialog(this, "未获取到证书链，请重新安装应用");
            return;
        }
        String serviceCert = AppShareUtil.getInfo(this, "ServiceCert");
        if (!TextUtils.isEmpty(serviceCert)) {
            // Any error code other than 0x00000000, compared case-insensitively, counts as a
            // failed validation.
            if (!"0x00000000".equalsIgnoreCase(SignetToolApi.EvpValidateCert(p7b, serviceCert).getErrCode())) {
                getServerCert(p7b);
            }
        } else {
            getServerCert(p7b);
        }
    }

    /**
     * The downloaded certificate is stored only after it validates against the chain, so a
     * certificate that fails never replaces the cached one.
     */
    private void getServerCert(final byte[] p7b) {
        AndroidUtils.showProgressDialog(this);
        GetServiceCertRequest certRequest = new GetServiceCertRequest();
        certRequest.setAppVersion("AnySignApp");
        OkHttpUtil.postRequestAsync(this, qrCodeUrl + "/ids/v1/anti/getAppCert", JsonUtil.object2Json(certRequest), GetServiceCertResponse.class, new HttpResultCallBack<GetServiceCertResponse>() {
            @Override
            public void onSuccess(GetServiceCertResponse data) {
                AndroidUtils.closeProgressDialog();
                // This endpoint signals success with status "200", unlike the "0000" checked by
                // the other server calls.
                if ("200".equals(data.getStatus())) {
                    String serviceCert = data.getData().getCert();
                    if (!"0x00000000".equalsIgnoreCase(SignetToolApi.EvpValidateCert(p7b, serviceCert).getErrCode())) {
                        Toast.makeText(CollectInfoActivity.this, "证书核验失败", Toast.LENGTH_SHORT).show();
                    } else {
                        AppShareUtil.setInfo(CollectInfoActivity.this, "ServiceCert", serviceCert);
                    }
                } else {
                    DialogUtil.showTipsDialog(CollectInfoActivity.this, data.getMessage());
                }
            }

            @Override
            public void onFailure(String errMsg) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(CollectInfoActivity.this, "获取服务器证书失败" + errMsg);
            }
        });
    }

    @Override
    protected void setListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_findback_submit: {
                // Name and ID number are read from the fields again in verfyUser and reqCert, so
                // an edit made while a request is running changes what is sent later.
                String name = etName.getText().toString().trim();
                String idNo = etIdNo.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    DialogUtil.showTipsDialog(this, "姓名不能为空");
                    return;
                }
                if (TextUtils.isEmpty(idNo)) {
                    DialogUtil.showTipsDialog(this, "证件号不能为空");
                    return;
                }
                // Only input that passes all three checks reaches the camera step; each failure
                // shows its own tip and leaves the form open.
                if (!Utils.isIDNumber(idNo)) {
                    DialogUtil.showTipsDialog(this, "请输入合法的证件号");
                    return;
                }

                // Runtime permission exists only from Android M. Older versions go straight to the
                // live check, and request code 123 is matched in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 123);
                    } else {
                        startLiveCheck();
                    }
                } else {
                    startLiveCheck();
                }

            }
            break;
            case R.id.iv_back_findback: {
                // Back reports RESULT_CANCELED with no data, unlike every other finishing path,
                // which returns RESULT_OK with an errCode extra.
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
    }

    private void startLiveCheck() {
        LivePluginInstance.getInstance().startLiveCheck(this, 1, new LiveResultCallBack() {
            @Override
            public void onLiveResult(JSONObject jsonObject) {
                // errCode "0" passes the hackFaceInfo string on to verification, "-2" is ignored
                // without any message, and any other code shows errMsg followed by the code in
                // brackets.
                String code = jsonObject.optString("errCode");
                if ("0".equals(code)) {
                    verfyUser(jsonObject.optString("hackFaceInfo"));
                } else if (!"-2".equals(code)) {
                    DialogUtil.showTipsDialog(CollectInfoActivity.this, jsonObject.optString("errMsg") + "[" + code + "]");
                }
            }
        });
    }

    /**
     * The face data is sealed as UTF-8 bytes in a PKCS#7 envelope for the cached service
     * certificate, then Base64-encoded without line breaks into the JSON request. An envelope
     * error closes the progress dialog and returns before any request is sent.
     */
    private void verfyUser(String photo) {
        AndroidUtils.showProgressDialog(this);
        VerifyUserRequest request = new VerifyUserRequest();
        request.setRealName(etName.getText().toString().trim());
        request.setIdNumber(etIdNo.getText().toString().trim());
        request.setAccessToken(accessToken);
        request.setVersion("1.1.0");
        request.setAppVersion("AnySignApp");
        String svrCertBase64 = AppShareUtil.getInfo(this, "ServiceCert");
        EncryptEnvlopeResult result = null;
        try {
            result = SignetToolApi.Pkcs7EncryptEnvlope(svrCertBase64, photo.getBytes("UTF-8"));
            if (!"0x00000000".equals(result.getErrCode())) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(CollectInfoActivity.this, result.getErrMsg() + "[" + result.getErrCode() + "]");
                return;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEncPhoto(Base64.encodeToString(result.getEnvlope(), Base64.NO_WRAP));

        OkHttpUtil.postRequestAsync(this, serverUrl + "/identity/verifyuser", JsonUtil.object2Json(request), VerifyUserResponse.class, new HttpResultCallBack<VerifyUserResponse>() {
            @Override
            public void onSuccess(VerifyUserResponse data) {
                AndroidUtils.closeProgressDialog();
                String status = data.getStatus();
                // Status "0000" with verifyResult "1" is the only path to certificate issuance;
                // "0000" with any other verifyResult means the real-name check failed.
                if ("0000".equals(status)) {
                    String verifyResult = data.getVerifyResult();
                    if ("1".equals(verifyResult)) {
                        String activeCode = data.getActiveCode();
                        reqCert(activeCode);
                    } else {
                        DialogUtil.showTipsDialog(CollectInfoActivity.this, "实名认证未通过");
                    }
                } else if ("82000201".equals(status)) {
                    // login session expired: return to the caller and tell the Flutter root page to log out
                    DialogUtil.showDialog(CollectInfoActivity.this, "提示",
                            "本次登录时效己到期，为了确保您的使用安全使用，请重新登录。",
                            view -> {
                                // The result carries only errCode, with no errMsg, unlike
                                // setFinishResult; the Flutter event is sent after finish() has
                                // been requested.
                                Intent intent = new Intent();
                                intent.putExtra("errCode", "82000201");
                                setResult(RESULT_OK, intent);
                                finish();
                                HashMap<Object, Object> params = new HashMap<>();
                                params.put("type", rootPageNativeEventTypeWanLoginOut);
                                NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, params);
                            });
                } else {
                    DialogUtil.showTipsDialog(CollectInfoActivity.this, data.getMessage());
                }
            }

            @Override
            public void onFailure(String errMsg) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(CollectInfoActivity.this, errMsg);
            }
        });
    }

    /**
     * An empty activation code falls back to findback by name and ID number with the SF card type.
     * Otherwise the code is wrapped in version 2.0 "ActiveUser" JSON for the SDK. Both success
     * paths continue to updateState. Code 0x11000001 neither finishes nor shows anything and
     * leaves the user on this screen, while any other code finishes with that code and message.
     */
    private void reqCert(String activeCode) {
        if (TextUtils.isEmpty(activeCode)) {
            String name = etName.getText().toString().trim();
            String idNo = etIdNo.getText().toString().trim();

            SignetApi.getInstance(this).findbackUserInfo(this, name, idNo, IdCardType.SF, null, findBackUserResult -> {
                    String errCode = findBackUserResult.getErrCode();
                    if ("0x00000000".equals(errCode)) {
                        // On findback the name comes from the form and the mobile from the launch
                        // intent, whereas issuance takes both from the SDK result.
                        updateState(findBackUserResult.getMsspID(), name, mobile);
                    } else if (!"0x11000001".equals(errCode)) {
                        setFinishResult(errCode, findBackUserResult.getErrMsg());
                    }});
        } else {
            ActiveCodeBean codeBean = new ActiveCodeBean();
            codeBean.setVersion("2.0");
            codeBean.setOperType("ActiveUser");
            codeBean.setData(activeCode);

            SignetApi.getInstance(this).reqCert(this, JsonUtil.object2Json(codeBean), null, reqCertResult -> {
                String errCode = reqCertResult.getErrCode();
                if ("0x00000000".equals(errCode)) {
                    updateState(reqCertResult.getMsspID(), reqCertResult.getName(), reqCertResult.getMobile());
                } else if (!"0x11000001".equals(errCode)) {
                    setFinishResult(errCode, reqCertResult.getErrMsg());
                }
            });
        }
    }

    /**
     * Registers the new msspID with the server using the launch mobile; resultMobile is only
     * echoed back to the caller on success. On rejection or failure the local certificate for
     * msspID is cleared before reporting.
     */
    private void updateState(final String msspID, final String name, final String resultMobile) {
        AndroidUtils.showProgressDialog(this);
        AfterActiveRequest request = new AfterActiveRequest();
        request.setMobile(mobile);
        request.setMsspId(msspID);
        request.setVersion("1.1.0");
        OkHttpUtil.postRequestAsync(this, serverUrl + "/user/active", JsonUtil.object2Json(request), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
            @Override
            public void onSuccess(ResponseBase data) {
                AndroidUtils.closeProgressDialog();
                if ("0000".equals(data.getStatus())) {
                    setFinishSuccessResult(msspID, name, resultMobile);
                } else {
                    // A server rejection finishes with the server status as errCode, while a
                    // transport failure only shows a tip and keeps the activity open.
                    SignetApi.getInstance(CollectInfoActivity.this).clearCert(CollectInfoActivity.this, msspID);
                    setFinishResult(data.getStatus(), data.getMessage());
                }
            }

            @Override
            public void onFailure(String errMsg) {
                AndroidUtils.closeProgressDialog();
                SignetApi.getInstance(CollectInfoActivity.this).clearCert(CollectInfoActivity.this, msspID);
                DialogUtil.showTipsDialog(CollectInfoActivity.this, errMsg);
            }
        });
    }

    /**
     * Every finishing outcome except the back button returns RESULT_OK, so callers must read
     * errCode to tell success (0x00000000) from failure.
     */
    private void setFinishResult(String errCode, String errMsg) {
        Intent intent = new Intent();
        intent.putExtra("errCode", errCode);
        intent.putExtra("errMsg", errMsg);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The errCode here is fixed at 0x00000000, the same value the SDK results use for success.
     */
    private void setFinishSuccessResult(String msspID, String name, String mobile) {
        Intent intent = new Intent();
        intent.putExtra("errCode", "0x00000000");
        intent.putExtra("msspId", msspID);
        intent.putExtra("name", name);
        intent.putExtra("mobile", mobile);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123:
                // A denial or an empty result array, as returned when the request is interrupted,
                // opens the settings dialog instead of the live check.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLiveCheck();
                } else {
                    showReqPermissionDialog();
                }
                break;
            default:
                break;
        }
    }

    private void showReqPermissionDialog() {
        UnifyDialog unifyDialog = new UnifyDialog(this);
        unifyDialog.setTitle(getResources().getString(R.string.permission_tip_title));
        unifyDialog.setMessage(getResources().getString(R.string.permission_tip_msg));
        unifyDialog.setOnCancelClickListener("取消", null);
        // Settings opens the system app-details page for this package, where the camera permission
        // can be granted by hand.
        unifyDialog.setOnSureClickListener("设置", v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 1);
        });
        unifyDialog.setCancelable(false);
        unifyDialog.show();
    }
}
