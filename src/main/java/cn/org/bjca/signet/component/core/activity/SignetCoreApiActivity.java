/*
 * Runs one signing-service request per launch. onCreate reads the request code, MSSP_ID and PIN
 * from the intent extras and asks for the camera when the code needs it. It then goes through
 * checkNetwork, checkPrivacy and dispatchRequest, which hands the code to a task object from the
 * logic package. Those tasks call the public methods here to show input screens, or to start the
 * live-check, seal and OCR modules, which are reached by reflection and answer through a Handler.
 * certTask, activateTask and handwriteTask are kept as fields so later screen callbacks continue
 * the same task, and results leave through finishWithSuccess or finishWithFailure.
 */
package cn.org.bjca.signet.component.core.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.org.bjca.faceidlivecheck.LiveCheckResult;
import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.core.logic.UserActivator;
import cn.org.bjca.signet.component.core.logic.CertOperation;
import cn.org.bjca.signet.component.core.logic.SignImageTask;
import cn.org.bjca.signet.component.core.logic.PhoneSubmitTask;
import cn.org.bjca.signet.component.core.logic.DocumentTask;
import cn.org.bjca.signet.component.core.logic.UserStateTask;
import cn.org.bjca.signet.component.core.logic.QrScanTask;
import cn.org.bjca.signet.component.core.logic.CertRequest;
import cn.org.bjca.signet.component.core.logic.HandwriteTask;
import cn.org.bjca.signet.component.core.logic.SignTask;
import cn.org.bjca.signet.component.core.logic.SignJobListTask;
import cn.org.bjca.signet.component.core.logic.GeneralTask;
import cn.org.bjca.signet.component.core.logic.CertListTask;
import cn.org.bjca.signet.component.core.logic.SealTask;
import cn.org.bjca.signet.component.core.bean.params.OcrConfig;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.bean.results.UserStateResult;
import cn.org.bjca.signet.component.core.callback.SignetBaseCallBack;
import cn.org.bjca.signet.component.core.consts.ErrCodeConsts;
import cn.org.bjca.signet.component.core.listener.UserStateCallBack;
import cn.org.bjca.signet.component.core.callback.ActivateCallBack;
import cn.org.bjca.signet.component.core.listener.QrCallBack;
import cn.org.bjca.signet.component.core.enums.ActivateType;
import cn.org.bjca.signet.component.core.enums.FindBackType;
import cn.org.bjca.signet.component.core.enums.QrGeneralType;
import cn.org.bjca.signet.component.core.util.DialogUtil2;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.DeviceUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil2;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.view.LoadingDialog;
import cn.org.bjca.signet.component.core.view.IdCardTypeDialog;
import cn.org.bjca.signet.component.core.view.OtpCountDownTimer;
import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.ocr.consts.PicAnalysisMode;
import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 类说明  界面跳转业务处理中转类
 */
public class SignetCoreApiActivity extends AppCompatActivity implements ErrCodeConsts {
    /**
     * Launch extras, kept so dispatchRequest and showFindBack can read request-specific keys after
     * onCreate has returned.
     */
    private Bundle extras;
    /**
     * Taken from REQ_CODE; it selects the branch in dispatchRequest and decides the camera check,
     * the privacy check and the QR and seal sub-branches.
     */
    public int requestCode;
    /**
     * Passed to most tasks and used as the first argument of the CertStore getValue and hasCert
     * lookups.
     */
    private String msspId;
    /**
     * Handed to CertRequest, SignTask, SignJobListTask and GeneralTask; the pin that showActivate
     * submits is a separate local value.
     */
    private String pin;
    /**
     * Replaced each time a branch starts a new request; showFindBack, showActivate and the
     * live-check handler call it later and expect it to be set already.
     */
    private CertRequest certTask;
    /**
     * Assigned only in the 1103 branch; showPhoneInput and the OCR submit button call it, so those
     * screens depend on that branch having run.
     */
    private UserActivator activateTask;
    /**
     * Assigned in the 1303/1304 branch so the seal Handler in startSealHandwrite can pass the
     * drawn image back to it.
     */
    private HandwriteTask handwriteTask;

    /**
     * Created on the first showLoading call and reused on later calls.
     */
    private LoadingDialog loadingDialog;

    /**
     * Counts taps on the OCR retry button; because it is a field it survives the repeated startOcr
     * calls and is compared with the configured retry limit.
     */
    private int ocrRetryCount = 0;

    /**
     * 接口调用网络校验
     */
    private void checkNetwork() {
        // Loading stays visible while the asynchronous check runs; checkPrivacy hides it before
        // any dialog appears.
        showLoading();
        HttpClient.checkNetworkAvailable(this, hasNetWork -> {
            if (hasNetWork) {
                checkPrivacy();
            } else {
                // Without network the request fails with 0x14000001 and the privacy step never
                // runs.
                finishWithFailure("0x14000001", "网络不可用，请检查网络设置");
            }
        });
    }

    /**
     * 隐私“引导+强校验”
     */
    private void checkPrivacy() {
        hideLoading();
        // The privacy mode flag is stored per app: the key is SHOW_PRIVACY_MODE_ followed by the
        // stored APP_ID value.
        String switchStr = PrefUtil.getValue(this, "SHOW_PRIVACY_MODE_" + PrefUtil.getValue(this, "APP_ID"));
        // Certificate request codes need the dialog only when that flag is "0"; codes in
        // authFuncCodes need it whatever the flag holds.
        boolean isCertRequest = "0".equals(switchStr) && CallStateFlags.certRequestCodes.contains(requestCode);
        //验证功能列表
        boolean isAuthFuncRequest = CallStateFlags.authFuncCodes.contains(requestCode);
        //验证此操作是否阅读过隐私协议
        if ((isCertRequest || isAuthFuncRequest)
                && !Boolean.parseBoolean(CertStore.getInstance(this).getValue(msspId, "_PRIVACY_READ_STATUS"))) {
            // The dialog is skipped once CertStore holds "true" under msspId and
            // _PRIVACY_READ_STATUS; a missing value parses as false, so a first call shows it.
            String title = "政策与协议";
            String msg = "感谢您使用云签名服务。以下政策将帮助您了解云签名收集、使用、保存、共享您的个人信息的情况，以及您所享有的相关权利。\n";
            // Agreeing continues straight to dispatchRequest; this listener itself stores no read
            // status.
            View.OnClickListener positive = v -> {
                //隐私政策跳转业务执行
                dispatchRequest();
            };
            // Declining ends the request with 0x14100002.
            View.OnClickListener negative = v -> {
                //不同意，业务操作取消
                finishWithFailure("0x14100002", "用户不接受隐私协议，功能无法正常执行");
            };
            DialogUtil2.showConfirmDialog(this, title, msg, "同意", positive, "不同意", negative);
        } else {
            //未开启隐私引导或开启强拦截并同意了强拦截，其他情况直接执行业务
            dispatchRequest();
        }
    }


    /**
     * 根据接口类型分配业务操作
     */
    private void dispatchRequest() {
        // Codes not listed in this switch start nothing.
        switch (requestCode) {
            //AuthCode申请证书
            case 1101:
                // 1101 requests a certificate directly with the AUTH_CODE extra.
                String authCode = extras.getString("AUTH_CODE");
                certTask = new CertRequest(this, requestCode, pin);
                certTask.requestCert(authCode);
                break;
            //扫码证书申请、业务功能
            case 1102:
            case 1203:
            case 1205:
            case 1207:
                // These four codes all scan first; scanQrCode then picks the follow-up task from
                // requestCode.
                scanQrCode();
                break;
            case 1103:
                // 1103 activates the user first. On success a REGISTER result requests the
                // certificate from the returned user info, and any other type requests it by
                // identity with card type SF.
                activateTask = new UserActivator(this, new ActivateCallBack() {
                    @Override
                    public void onSuccess(ActivateType type, String userInfo, String idCard) {
                        if (ActivateType.REGISTER == type) {
                            certTask = new CertRequest(SignetCoreApiActivity.this, requestCode, pin);
                            certTask.requestCert(userInfo);
                        } else {
                            certTask = new CertRequest(SignetCoreApiActivity.this, requestCode, pin);
                            certTask.requestCertByIdentity(userInfo, idCard, "SF", null);
                        }
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg) {
                        finishWithFailure(errCode, errMsg);
                    }
                });
                // The request starts with fetchAppConfig; its outcome arrives through the callback
                // above.
                activateTask.fetchAppConfig();
                break;
            case 1104:
                // 1104 requests a certificate by identity from four extras, ENTER_ORG included.
                String userName = extras.getString("USER_NAME");
                String userIdCardNumber = extras.getString("USER_ID_CARD_NUMBER");
                String cardType = extras.getString("CARD_TYPE");
                String enterOrg = extras.getString("ENTER_ORG");
                certTask = new CertRequest(this, requestCode, pin);
                certTask.requestCertByIdentity(userName, userIdCardNumber, cardType, enterOrg);
                break;
            case 1105:
                certTask = new CertRequest(this, requestCode, pin);
                certTask.start();
                break;
            case 1201:
            case 1204:
            case 1206:
                String signId = extras.getString("SIGN_ID");
                // The three codes share SignTask, which also receives the code.
                SignTask signTask = new SignTask(this, requestCode, msspId, signId, pin);
                signTask.start();
                break;
            case 1202:
                ArrayList<String> signJobs = extras.getStringArrayList("SIGN_JOB_LIST");
                SignJobListTask signJobListTask = new SignJobListTask(this, msspId, signJobs, pin);
                signJobListTask.start();
                break;
            case 1208:
            case 1302:
                GeneralTask generalTask = new GeneralTask(this, requestCode, msspId, pin);
                generalTask.start();
                break;
            //用户状态查询，结果以状态码返回
            case 1301:
                // 1301 reports the outcome as a state code inside a success result: "0" when the
                // query succeeds, otherwise the query's error code. A query error therefore still
                // reaches the caller through onSuccessResult.
                UserStateResult userStateResult = new UserStateResult();
                new UserStateTask(this, msspId, new UserStateCallBack() {
                    @Override
                    public void onSuccess(String data) {
                        userStateResult.setUserStateCode("0");
                        finishWithSuccess(userStateResult);
                    }

                    @Override
                    public void onError(String errCode, String errMsg) {
                        userStateResult.setUserStateCode(errCode);
                        finishWithSuccess(userStateResult);
                    }
                }).start();
                break;
            case 1303:
            case 1304:
                //打开手写签名
                handwriteTask = new HandwriteTask(this, msspId);
                handwriteTask.start();
                break;
            case 1305:
                String imageId = extras.getString("IMAGEID");
                SignImageTask task = new SignImageTask(this, msspId, imageId);
                task.start();
                break;
            case 1306:
                CertOperation certOperation = new CertOperation(this, msspId);
                certOperation.start();
                break;
            case 1307:
                SealTask sealTask = new SealTask(this, msspId);
                sealTask.start();
                break;
            case 1308:
                new DocumentTask(this, msspId, extras.getString("DOCU_ID")).start();
                break;
            case 1309:
                new PhoneSubmitTask(this, msspId).start();
                break;
            case 1310:
                new CertListTask(this, msspId, extras.getString("DEL_DEVIVE_ID")).start();
                break;
        }
    }

    /**
     * 校验权限列表
     *
     * @return 返回需要授权的权限列表
     */
    private List<String> getRequiredPermissions() {
        // Returns an empty list when nothing needs granting, which onCreate takes as leave to
        // continue.
        List<String> params = new ArrayList<>();
        boolean cameraNotGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
        // Only the four scanning codes and 1103 need the camera, and only while it is not yet
        // granted.
        if ((requestCode == 1102
                || requestCode == 1103
                || requestCode == 1203
                || requestCode == 1205
                || requestCode == 1207) && cameraNotGranted) {
            params.add(Manifest.permission.CAMERA);
        }
        return params;
    }

    /**
     * 扫码（申请证书、签名）
     */
    private void scanQrCode() {
        SignetQrApi.useQrFunc(new QrBaseCallBack(this) {
            @Override
            public void onQrResult(QrResultBean result) {
                String errCode = result.getErrCode();
                // 0x00000000 is the same success code that finishWithSuccess writes; any other
                // scanner code ends the request.
                if ("0x00000000".equals(errCode)) {
                    String decodeStr = result.getQrCode();
                    QrScanTask qrScanTask;
                    // 1102 treats every parsed QR as certificate request data.
                    if (requestCode == 1102) {
                        qrScanTask = new QrScanTask(SignetCoreApiActivity.this, decodeStr, new QrCallBack() {
                            @Override
                            public void onQrParsed(QrGeneralType type, String userInfo) {
                                certTask = new CertRequest(SignetCoreApiActivity.this, requestCode, pin);
                                certTask.requestCert(userInfo);
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                finishWithFailure(errCode, errMsg);
                            }
                        });
                    } else if (requestCode != 1203
                            && requestCode != 1205) {
                        // Codes other than 1102, 1203, 1205 and 1207 return here without starting
                        // a task.
                        if (requestCode != 1207) {
                            return;
                        }
                        qrScanTask = new QrScanTask(SignetCoreApiActivity.this, decodeStr, new QrCallBack() {
                            @Override
                            public void onQrParsed(QrGeneralType type, String data) {
                                // For 1207 a REGISTER QR requests a certificate. Any other type
                                // signs, but only if CertStore already holds a certificate for
                                // msspId; otherwise the request fails with 0x14300001.
                                if (QrGeneralType.REGISTER == type) {
                                    certTask = new CertRequest(SignetCoreApiActivity.this, requestCode, pin);
                                    certTask.requestCert(data);
                                } else {
                                    if (CertStore.getInstance(SignetCoreApiActivity.this).hasCert(msspId)) {
                                        new SignTask(SignetCoreApiActivity.this, requestCode, msspId, data, pin).start();
                                    } else {
                                        finishWithFailure("0x14300001", "本地无证书");
                                    }
                                }
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                finishWithFailure(errCode, errMsg);
                            }
                        });
                    } else {
                        // 1203 and 1205 sign the parsed data directly, with no local certificate
                        // check.
                        qrScanTask = new QrScanTask(SignetCoreApiActivity.this, decodeStr, new QrCallBack() {
                            @Override
                            public void onQrParsed(QrGeneralType type, String data) {
                                new SignTask(SignetCoreApiActivity.this, requestCode, msspId, data, pin).start();
                            }

                            @Override
                            public void onError(String errCode, String errMsg) {
                                finishWithFailure(errCode, errMsg);
                            }
                        });
                    }
                    qrScanTask.start();
                } else {
                    String errMsg;
                    // A scanner 0x11000001 gets the fixed cancel message, the same code and text
                    // the cancel buttons in this class use.
                    if (errCode.equalsIgnoreCase("0x11000001")) {
                        errMsg = "用户取消操作";
                    } else {
                        errMsg = result.getErrMsg();
                    }
                    finishWithFailure(errCode, errMsg);
                }
            }
        });
    }


    /**
     * 输入手机号
     */
    public void showPhoneInput() {
        setContentView(R.layout.bjca_activity_signet_input_number);
        // DeviceUtil.canClick guards each button handler here against repeated taps.
        findViewById(R.id.iv_back_phone).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                finishWithFailure("0x11000001", "用户取消操作");
            }
        });
        EditText etPhoneNumber = findViewById(R.id.et_phone_number);
        findViewById(R.id.btn_phone_submit).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                //提交
                String phoneNumber = etPhoneNumber.getText().toString().trim();
                // Accepts only a non-empty 11-character trimmed input; its content is not checked
                // further here.
                if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11) {
                    DialogUtil2.showTipDialog(this, "请输入正确的手机号", null);
                    return;
                }
                // activateTask must exist, so this screen works only within the 1103 flow.
                activateTask.selfRegister(phoneNumber);
            }
        });
    }


    /**
     * 业务成功执行后以成功结果完成请求
     *
     * @param result 结果
     */
    public void finishWithSuccess(SignetBaseResult result) {
        // The success code and message are forced here, so callers need not set them on the
        // result.
        hideLoading();
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        SignetBaseCallBack.baseCallBack.onSuccessResult(result);
        finish();
    }

    public void showFindBack(String configResult) {
        // An AtomicReference holds the card type because the dialog callback and the submit lambda
        // both need a changeable value that a lambda can capture; it starts as SF.
        AtomicReference<String> cardType = new AtomicReference<>("SF");
        // FINDBACK_BY_SIGNET_TYPE is compared case-insensitively with FindBackType names. The user
        // layout gets a card type chooser filled from the idcardType list in configResult, and the
        // enterprise layout has an extra organisation field.
        String findBackType = extras.getString("FINDBACK_BY_SIGNET_TYPE");
        if (findBackType.equalsIgnoreCase(FindBackType.FINDBACK_USER.toString())) {
            setContentView(R.layout.bjca_activity_signet_findback_user);
            List<String> idCardTypeList = JsonUtil2.fromJson(configResult, OcrConfig.class).getIdcardType();
            TextView tvFindbackIdCardTypeSelect = findViewById(R.id.tv_findback_idCardType_select);
            tvFindbackIdCardTypeSelect.setOnClickListener(v -> {
                if (DeviceUtil.canClick()) {
                    new IdCardTypeDialog(this, tvFindbackIdCardTypeSelect, idCardTypeList, cardType::set).show();
                }
            });
        } else if (findBackType.equalsIgnoreCase(FindBackType.FINDBACK_ENTERPRISE.toString())) {
            setContentView(R.layout.bjca_activity_signet_findback_enterprise);
        }

        // Both layouts must define these shared view ids, since they are looked up after either
        // layout has been set.
        findViewById(R.id.iv_back_findback).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                finishWithFailure("0x11000001", "用户取消操作");
            }
        });
        EditText etFindbackName = findViewById(R.id.et_findback_name);
        EditText etFindbackIdCard = findViewById(R.id.et_findback_idCard);
        findViewById(R.id.btn_findback_submit).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                String enterOrg = null;
                // The enterprise number is checked first, so an empty one is reported before the
                // name is looked at.
                if (findBackType.equalsIgnoreCase(FindBackType.FINDBACK_ENTERPRISE.toString())) {
                    EditText etFindbackEnterOrg = findViewById(R.id.et_findback_enterOrg);
                    enterOrg = etFindbackEnterOrg.getText().toString().trim();
                    if (TextUtils.isEmpty(enterOrg)) {
                        DialogUtil2.showTipDialog(this, "企业证照号不能为空", null);
                        return;
                    }
                }
                //提交
                String strUserName = etFindbackName.getText().toString().trim();
                String strUserIdCard = etFindbackIdCard.getText().toString().trim();
                if (TextUtils.isEmpty(strUserName)) {
                    DialogUtil2.showTipDialog(this, "姓名不能为空", null);
                } else {
                    // SF numbers must pass DeviceUtil.isValidIdCard, while other card types only
                    // need to be non-empty. For example, a non-SF type with any non-blank number
                    // goes straight to requestCertByIdentity.
                    if ("SF".equalsIgnoreCase(cardType.get())) {
                        if (DeviceUtil.isValidIdCard(strUserIdCard)) {
                            showLoading();
                            certTask.requestCertByIdentity(strUserName, strUserIdCard, cardType.get(), enterOrg);
                        } else {
                            DialogUtil2.showTipDialog(this, "请输入正确的身份证号", null);
                        }
                    } else {
                        if (!TextUtils.isEmpty(strUserIdCard)) {
                            showLoading();
                            certTask.requestCertByIdentity(strUserName, strUserIdCard, cardType.get(), enterOrg);
                        } else {
                            DialogUtil2.showTipDialog(this, "证件号不能为空", null);
                        }
                    }
                }
            }
        });

    }


    /**
     * LIVE ID获取并执行活体检测,通过反射执行
     */
    public void startLiveCheck(String requestNo, String otp) {
        try {
            // The live-check module is reached by reflection and needs a no-arg constructor and a
            // startLiveCheckInvoke(Context, String, Handler) method. Any failure, a missing class
            // included, ends with 0x12200000 and the exception message.
            Class<?> aClass = Class.forName("cn.org.bjca.faceidlivecheck.LiveCheckApi");
            Object liveCheckApiObject = aClass.newInstance();
            Method startLiveCheckApi = liveCheckApiObject.getClass().getDeclaredMethod("startLiveCheckInvoke",
                    Context.class, String.class, Handler.class);
            startLiveCheckApi.setAccessible(true);
            startLiveCheckApi.invoke(liveCheckApiObject, this, requestNo, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    LiveCheckResult liveCheckResult = (LiveCheckResult) msg.obj;
                    // msg.obj is cast to LiveCheckResult. "0" continues the submission with the
                    // OTP given to this method, "2", "3" and "4" map to fixed error codes, and any
                    // other code is passed through unchanged.
                    switch (liveCheckResult.getErrCode()) {
                        case "0":
                            showLoading();
                            // Loading is shown again while certTask submits.
                            certTask.submitAfterLiveCheck(otp);
                            break;
                        case "2":
                            finishWithFailure("0x11000001", liveCheckResult.getErrMsg());
                            break;
                        case "3":
                            finishWithFailure("0x12200000", liveCheckResult.getErrMsg());
                            break;
                        case "4":
                            finishWithFailure("0x14100001", liveCheckResult.getErrMsg());
                            break;
                        default:
                            finishWithFailure(liveCheckResult.getErrCode(), liveCheckResult.getErrMsg());
                            break;
                    }
                }
            });
        } catch (Exception e) {
            finishWithFailure("0x12200000", e.getMessage());
        }

    }


    /**
     * 展示激活页面
     */
    public void showActivate(boolean isRegister, String phoneNumber) {
        setContentView(R.layout.bjca_activity_signet_active);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                finishWithFailure("0x11000001", "用户取消操作");
            }
        });
        //遮掩手机号
        String hideNumber = DeviceUtil.maskPhoneNumber(phoneNumber);
        // Only the masked form of the number is displayed.
        TextView tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setText("已向" + hideNumber);
        //短信验证码发送
        TextView tvSendOtp = findViewById(R.id.tv_sendOtp);
        // The countdown is built with 60 000 ms in 1000 ms steps. One starts when the screen
        // opens, and a new one starts on each resend tap before sendOtp is called.
        new OtpCountDownTimer(tvSendOtp, 60 * 1000, 1000).start();
        tvSendOtp.setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                new OtpCountDownTimer(tvSendOtp, 60 * 1000, 1000).start();
                //调用发送验证码接口
                certTask.sendOtp();
            }
        });
        //注册
        if (isRegister) {
            // Registration hides the tips and PIN section, and the submit handler then sends a
            // null PIN.
            findViewById(R.id.ll_tips).setVisibility(View.GONE);
            findViewById(R.id.ll_layout_pin).setVisibility(View.GONE);
        }
        //获取编辑对象
        EditText etOtp = findViewById(R.id.et_otp);
        EditText etSignPin = findViewById(R.id.et_pswd);
        EditText etSignPinAgain = findViewById(R.id.et_pswd2);
        //激活并执行申请证书接口
        findViewById(R.id.btn_submit).setOnClickListener(v -> {
            if (DeviceUtil.canClick()) {
                // This local pin shadows the field of the same name; it stays null for
                // registration.
                String pin = null;
                String strOtp = etOtp.getText().toString().trim();
                if (TextUtils.isEmpty(strOtp)) {
                    DialogUtil2.showTipDialog(this, "请输入短信验证码", null);
                    return;
                }
                if (!isRegister) {
                    String strSignPin = etSignPin.getText().toString().trim();
                    String strSignPinAgain = etSignPinAgain.getText().toString().trim();
                    // Both entries must pass DeviceUtil.isValidPin and must match; the second
                    // entry is the one submitted with the OTP.
                    if (!DeviceUtil.isValidPin(strSignPin) || !DeviceUtil.isValidPin(strSignPinAgain)) {
                        DialogUtil2.showTipDialog(this, "请输入6-12位数字/字母证书密码", null);
                        return;
                    }
                    if (!strSignPin.equals(strSignPinAgain)) {
                        DialogUtil2.showTipDialog(this, "证书密码输入不一致", null);
                        return;
                    }
                    pin = strSignPinAgain;
                }
                certTask.submitOtp(strOtp, pin);
            }
        });
    }


    /**
     * 启动签章印章手写相关页面
     */
    @SuppressLint("HandlerLeak")
    public void startSealHandwrite() {
        try {
            //查询本地配置图
            String localJson = CertStore.getInstance(this).getValue(msspId, "_HANDWRITE_IMG");
            //构造HANDLER
            Handler handleSealResult = new Handler() {
                public void handleMessage(Message msg) {
                    // what 1 carries the drawn image string to handwriteTask.saveSealImage. -2 is
                    // reported as a cancel and every other value as 0x12200000, each with msg.obj
                    // as the text.
                    if (msg.what == 1) {
                        //印章图片
                        String imgDrawString = String.valueOf(msg.obj);
                        handwriteTask.saveSealImage(imgDrawString);
                    } else {
                        if (msg.what == -2) {
                            finishWithFailure("0x11000001", String.valueOf(msg.obj));
                        } else {
                            finishWithFailure("0x12200000", String.valueOf(msg.obj));
                        }
                    }
                }
            };
            // The seal module is loaded by reflection, and nothing is invoked for codes other than
            // 1303 and 1304. Any reflection error reports the unsupported-feature message with
            // 0x12200000.
            Class<?> aClass = Class.forName("cn.org.bjca.signet.component.seal.activity.SignetSealApi");
            Object sealObj = aClass.newInstance();
            if (1303 == requestCode) {
                Method useSealFuncInvoke = sealObj.getClass()
                        .getDeclaredMethod("useSealFuncInvoke", Context.class, String.class, Handler.class);
                useSealFuncInvoke.setAccessible(true);
                useSealFuncInvoke.invoke(sealObj, this, localJson, handleSealResult);
            } else if (1304 == requestCode) {
                Method useSealPictureFuncInvoke = sealObj.getClass()
                        .getDeclaredMethod("useSealPictureFuncInvoke", Context.class, Handler.class);
                useSealPictureFuncInvoke.setAccessible(true);
                useSealPictureFuncInvoke.invoke(sealObj, this, handleSealResult);
            }
        } catch (Exception e) {
            finishWithFailure("0x12200000", "暂不支持此功能");
        }
    }


    /**
     * 启动OCR识别
     *
     * @param configResult 配置信息
     */
    @SuppressLint("HandlerLeak")
    public void startOcr(String configResult) {
        try {
            Handler ocrHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // msg.obj is cast to a String map; on what 1 it holds the OCR fields,
                    // otherwise ERR_CODE and ERR_MSG.
                    Map<String, String> ocrResultMap = (Map<String, String>) msg.obj;
                    // The retry limit is parsed from configResult each time a result arrives.
                    int ocrRetryTime = JsonUtil2.fromJson(configResult, OcrConfig.class).getOcrRetryTime();
                    if (msg.what == 1) {
                        setContentView(R.layout.bjca_activity_signet_active_ocr);
                        findViewById(R.id.iv_back_ocr).setOnClickListener(v -> {
                            if (DeviceUtil.canClick()) {
                                finishWithFailure("0x11000001", "用户取消操作");
                            }
                        });
                        //获取编辑对象
                        EditText etOcrName = findViewById(R.id.et_ocr_name);
                        EditText etOcrIdCard = findViewById(R.id.et_ocr_idCard);
                        EditText etOcrDate = findViewById(R.id.et_ocr_date);
                        //配置模式
                        etOcrName.setText(ocrResultMap.get("USER_NAME"));
                        etOcrIdCard.setText(ocrResultMap.get("USER_ID_CARD_NUMBER"));
                        etOcrDate.setText(ocrResultMap.get("USER_ID_CARD_PERIOD"));
                        // Fields become editable only when the limit is not -1 and the retry count
                        // has reached it. With limit 2, the first result (count 0) is read-only
                        // and after two retries (count 2) the fields are editable. Limit 0 makes
                        // them editable at once, and -1 keeps them read-only.
                        if (ocrRetryTime != -1 && ocrRetryCount >= ocrRetryTime) {
                            if (ocrRetryTime == 0 || ocrRetryCount >= ocrRetryTime) {
                                etOcrName.setEnabled(true);
                                etOcrIdCard.setEnabled(true);
                                etOcrDate.setEnabled(true);
                            }
                        } else {
                            etOcrName.setEnabled(false);
                            etOcrIdCard.setEnabled(false);
                            etOcrDate.setEnabled(false);
                        }
                        findViewById(R.id.btn_ocr_submit).setOnClickListener(v -> {
                            if (DeviceUtil.canClick()) {
                                //激活并执行申请证书接口
                                String strUserName = etOcrName.getText().toString().trim();
                                String strUserIdCard = etOcrIdCard.getText().toString().trim();
                                String strUserDate = etOcrDate.getText().toString().trim();
                                // Name must be non-empty, the ID number must pass isValidIdCard
                                // and the period must be non-empty, checked in that order.
                                if (TextUtils.isEmpty(strUserName)) {
                                    DialogUtil2.showTipDialog(SignetCoreApiActivity.this, "姓名不能为空", null);
                                    return;
                                } else if (!DeviceUtil.isValidIdCard(strUserIdCard)) {
                                    DialogUtil2.showTipDialog(SignetCoreApiActivity.this, "请输入正确的身份证号", null);
                                    return;
                                } else if (TextUtils.isEmpty(strUserDate)) {
                                    DialogUtil2.showTipDialog(SignetCoreApiActivity.this, "有效期不能为空", null);
                                    return;
                                }
                                // Only name and ID number are written back into the map; the
                                // period is checked for emptiness but the map keeps the OCR value.
                                ocrResultMap.put("USER_NAME", strUserName);
                                ocrResultMap.put("USER_ID_CARD_NUMBER", strUserIdCard);
                                activateTask.submitUserInfo(ocrResultMap);
                            }
                        });

                        findViewById(R.id.tv_ocr_retry).setOnClickListener(v -> {
                            if (DeviceUtil.canClick()) {
                                // The count rises before restarting, so the next result is
                                // compared with the new value.
                                ocrRetryCount++;
                                startOcr(configResult);
                            }
                        });
                    } else {
                        finishWithFailure(ocrResultMap.get("ERR_CODE"), ocrResultMap.get("ERR_MSG"));
                    }
                }
            };
            // OCR is reached by reflection like the other modules, called with 3 and MODE_TAKE;
            // reflection errors report the unsupported-feature message.
            Class<?> aClass = Class.forName("cn.org.bjca.signet.component.ocr.activity.SignetOcrApi");
            Object ocrObj = aClass.newInstance();
            Method useOcrFuncInvoke = ocrObj.getClass().getDeclaredMethod("useOcrFuncInvoke", Context.class, int.class,
                    PicAnalysisMode.class, Handler.class);
            useOcrFuncInvoke.setAccessible(true);
            useOcrFuncInvoke.invoke(ocrObj, this, 3, PicAnalysisMode.MODE_TAKE, ocrHandler);
        } catch (Exception e) {
            finishWithFailure("0x12200000", "暂不支持此功能");
        }
    }


    /**
     * 业务失败执行后以失败结果完成请求
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    public void finishWithFailure(String errCode, String errMsg) {
        // Loading is dismissed before finish, so no dialog stays attached to the closing activity.
        hideLoading();
        SignetBaseResult signetBaseResult = new SignetBaseResult();
        signetBaseResult.setErrCode(errCode);
        signetBaseResult.setErrMsg(errMsg);
        // SignetBaseCallBack.baseCallBack is read without a null check, so it has to be set before
        // any result is reported.
        SignetBaseCallBack.baseCallBack.onFailureResult(signetBaseResult);
        finish();
    }

    /**
     * 展示加载框
     */
    public void showLoading() {
        // An existing hidden dialog is shown again through a posted Runnable, which runs later on
        // this thread's looper; a first call gets the dialog from DialogUtil2 and keeps it.
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.show();
                    }
                });
            }
        } else {
            loadingDialog =  DialogUtil2.showLoadingDialog(this);
        }
    }


    /**
     * 隐藏加载框
     */
    public void hideLoading() {
        // Does nothing when no dialog exists or it is already hidden, so every exit path can call
        // it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未记录配置文件版本时写入2.2.0
        if (TextUtils.isEmpty(PrefUtil.getValue(this, "CONFIG_FILE_VERSION"))) {
            PrefUtil.putValue(this, "CONFIG_FILE_VERSION", "2.2.0");
        }
        // 清除已存在的用户列表数据
        if (!TextUtils.isEmpty(PrefUtil.getUserValue(this, "KEY_USER_LIST"))) {
            PrefUtil.clearUserValues(this);
            // After the clear the list key is written back as empty, so the next launch skips this
            // block.
            PrefUtil.putUserValue(this, "KEY_USER_LIST", "");
        }
        //资源加载异常
        try {
            // CallStateFlags must be initialised before checkPrivacy reads its code sets; a config
            // or PKI failure ends the request with 0x12200000 before the extras are read.
            CallStateFlags.init(this);
        } catch (ConfigLoadException | PkiException e) {
            finishWithFailure("0x12200000", e.getMessage());
            return;
        }
        //获取启动参数
        extras = getIntent().getExtras();
        // REQ_CODE falls back to 0 when absent, which matches no branch in dispatchRequest.
        requestCode = extras.getInt("REQ_CODE");
        //参数
        msspId = extras.getString("MSSP_ID", "");
        pin = extras.getString("PIN", "");
        //权限校验
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requiredPermissions = getRequiredPermissions();
            if (requiredPermissions.size() > 0) {
                // 272 is the code matched in onRequestPermissionsResult; returning here leaves
                // checkNetwork to that callback.
                ActivityCompat.requestPermissions(this, requiredPermissions.toArray(new String[requiredPermissions.size()]), 272);
                return;
            }
        }
        //网络校验
        checkNetwork();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here also covers exits that do not go through the finish helpers.
        hideLoading();
        super.onDestroy();
    }

    /**
     * 拦截回退键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reports a cancel and returns true, so the default back handling does not
        // run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithFailure("0x11000001", "用户取消操作");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 阻塞动画效果
     */
    @Override
    protected void onPause() {
        // Passing 0 for both animations removes the transition.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the 272 request from onCreate is handled.
        if (requestCode == 272) {
            boolean grantFlag = true;
            for (int i = 0; i < permissions.length; ++i) {
                String permission = permissions[i];
                // The first denied permission stops the loop and blocks checkNetwork, and a denied
                // camera also ends the request with 0x14100001.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                if (Manifest.permission.CAMERA.equals(permission)) {
                    finishWithFailure("0x14100001", "为正确使用功能，请开启相机权限");
                }
                grantFlag = false;
                break;
            }
            // checkNetwork resumes the normal flow only when every requested permission was
            // granted.
            if (grantFlag) {
                checkNetwork();
            }
        }
    }

}
