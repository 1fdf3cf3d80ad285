/*
 * Single entry screen for all COSS requests. onCreate reads reqCode and the other extras, then
 * hands off to a flow object, which later calls back into showLoading, hideLoading, the PIN
 * dialog, the handwriting hooks and finally returnResult or one of the returnError methods. Every
 * ending goes through returnResult, which hides the loading box, passes the result to the callback
 * held in CossApiCore and closes the activity. Error results are built by newResult, so an error
 * has the same result type that a success would have for the same reqCode. The flow objects for
 * reqCodes 1, 2, 5, 7 and 11 are kept in fields because later hooks call back into them.
 */
package cn.org.bjca.signet.coss.impl.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import cn.org.bjca.signet.R;
import cn.org.bjca.signet.component.seal.activity.SignetSealApi;
import cn.org.bjca.signet.coss.bean.CossBatchSignResult;
import cn.org.bjca.signet.coss.bean.CossGetSignListResult;
import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;
import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.sign.AutoSignTimeUpdater;
import cn.org.bjca.signet.coss.impl.sign.BatchSignFlow;
import cn.org.bjca.signet.coss.impl.sign.CertRegistration;
import cn.org.bjca.signet.coss.impl.sign.CertStateFlow;
import cn.org.bjca.signet.coss.impl.sign.FingerprintCipherFlow;
import cn.org.bjca.signet.coss.impl.sign.PinSignTask;
import cn.org.bjca.signet.coss.impl.sign.SealImageManager;
import cn.org.bjca.signet.coss.impl.sign.SignFlow;
import cn.org.bjca.signet.coss.impl.sign.SignImageFetcher;
import cn.org.bjca.signet.coss.impl.sign.SignListLoader;
import cn.org.bjca.signet.coss.impl.sign.SignProcess;
import cn.org.bjca.signet.coss.impl.sign.UserStateQuery;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;

/**
 * 类说明  界面跳转业务处理中转类: 按 reqCode 启动业务流程, 展示加载框与 PIN 码输入, 返回结果
 */
public class SignetCossApiActivity extends AppCompatActivity {
    /**
     * Chooses the flow in onCreate, the result type in newResult and the branch taken after
     * handwriting, so it must stay the same for the activity's whole life.
     */
    public int requestCode;

    private ProgressDialog loadingDialog;
    private CertRegistration certRegistration;
    private SignProcess signProcess;
    private SealImageManager sealImageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when reqCode is missing, and 0 matches no case, so no flow starts.
        requestCode = extras.getInt("reqCode");
        // A missing msspId or pin becomes an empty string, not null.
        String msspId = extras.getString("msspId", "");
        String pin = extras.getString("pin", "");
        switch (requestCode) {
            //激活码申请证书
            case 1:
                certRegistration = new CertRegistration(this, extras.getString("authCode"), pin);
                certRegistration.registerWithAuthCode();
                break;
            //激活码 + 身份核验申请证书
            case 2:
                certRegistration = new CertRegistration(this, extras.getString("authCode"), pin);
                certRegistration.registerWithUserInfo(extras.getString("userName"),
                        extras.getString("idNumber"), extras.getString("idType"));
                break;
            //证书状态处理: 下载待生成的证书, 或更新证书
            case 3:
                new CertStateFlow(this, msspId, pin).checkCertState();
                break;
            //批量签名
            case 4:
                new BatchSignFlow(this, msspId, pin).start();
                break;
            //签署签名任务; 7 先手写签名, 签名图片随任务提交
            case 5:
            // Codes 5 and 7 share one SignProcess; for 7, handwrite later passes the drawn image
            // to startSign on this same object.
            case 7:
                signProcess = new SignProcess(this, msspId, extras.getString("signJobId"), pin);
                signProcess.begin();
                break;
            //修改 PIN 码
            case 6:
                // newPin defaults to an empty string, which makes modifyPin ask for the new PIN
                // first.
                modifyPin(msspId, pin, extras.getString("newPin", ""));
                break;
            //开启指纹: 以指纹密钥加密保存 PIN 码
            case 8:
                new FingerprintCipherFlow(this, msspId, pin).start();
                break;
            //挑战签名
            case 9:
                new SignFlow(this, msspId, pin).start();
                break;
            //按 ID 获取签名图片
            case 10:
                new SignImageFetcher(this, msspId).start();
                break;
            //设置手写签章
            case 11:
                sealImageManager = new SealImageManager(this, msspId);
                sealImageManager.start();
                break;
            //查询用户状态
            case 12:
                new UserStateQuery(this, msspId).start();
                break;
            //签名任务列表
            case 13:
                new SignListLoader(this, msspId).start();
                break;
            //设置自动签名时间段
            case 14:
                new AutoSignTimeUpdater(this, msspId).start();
                break;
        }
    }

    /**
     * 未给新 PIN 码时先输入; 原 PIN 码 (PinSignTask 第三个参数) 为空时由挑战签名流程输入
     */
    private void modifyPin(String msspId, String oldPin, String newPin) {
        // With a new PIN already given, the change starts at once and the old PIN is passed on
        // unchanged, even when it is empty.
        if (!newPin.isEmpty()) {
            new PinSignTask(this, msspId, oldPin, newPin).start();
            return;
        }
        DialogUtil2.showPinDialog(this, R.string.coss_new_pin_title, new DialogUtil2.InputCallback() {
            @Override
            public void onCancel() {
                returnError("0x11000001", "用户取消操作");
            }

            @Override
            public void onInput(String pin) {
                // Calls itself again with the typed PIN. An empty entry fails the isEmpty test and
                // opens the dialog again, so the loop ends only on a non-empty PIN or a cancel.
                modifyPin(msspId, oldPin, pin);
            }
        });
    }

    /**
     * 错误结果的类型与该请求成功时的结果类型一致
     */
    private CossResultBase newResult() {
        // Example: reqCode 6 gives a CossModifyPinResult, while 3, 8 and 14 have no case of their
        // own and fall through to the plain base type.
        switch (requestCode) {
            case 1:
            case 2:
                return new CossReqCertResult();
            case 4:
                return new CossBatchSignResult();
            case 5:
            case 7:
            case 9:
                return new CossSignPinResult();
            case 6:
                return new CossModifyPinResult();
            case 10:
                return new CossGetSignPicResult();
            case 11:
                return new CossUploadSignatureResult();
            case 12:
                return new CossGetUserStateResult();
            case 13:
                return new CossGetSignListResult();
            default:
                return new CossResultBase();
        }
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            // Not cancelable, so the back key cannot hide the dialog while a flow is still
            // running.
            loadingDialog.setCancelable(false);
        }
        // Stops the same dialog from being shown twice when a flow calls showLoading more than
        // once.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        // The null check lets this run even when the dialog was never created, because
        // returnResult and onDestroy both call it on every path.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 注册成功但未给 PIN 码: 输入 PIN 码后继续生成密钥
     */
    public void onRegistered() {
        // Continues through certRegistration, which only reqCodes 1 and 2 assign.
        DialogUtil2.showPinDialog(this, new DialogUtil2.InputCallback() {
            @Override
            public void onCancel() {
                returnError("0x11000001", "用户取消操作");
            }

            @Override
            public void onInput(String pin) {
                certRegistration.generateKeys(pin);
            }
        });
    }

    /**
     * 手写签名 (reqCode 7): 手写板返回的图片随签名任务提交
     */
    public void showSignImageInput(String image) {
        handwrite(image);
    }

    /**
     * 设置手写签章: image 为已保存的签章 (无则为空), 手写后上传
     */
    public void onSignImageLoaded(String image) {
        handwrite(image);
    }

    /**
     * 打开手写板; 返回 1 时为签名图片 (Base64 PNG), 交给签名 (reqCode 7) 或上传签章, 否则为用户取消
     */
    private void handwrite(String image) {
        // The Handler is bound to the main looper, so the result of the handwriting pad is handled
        // on the UI thread, where dialogs and finish can be used.
        new SignetSealApi().useSealFuncInvoke(this, image, new Handler(Looper.getMainLooper(), msg -> {
            // Any msg.what other than 1 counts as a cancel, and msg.obj turned into text becomes
            // the error message.
            if (msg.what != 1) {
                returnError("0x11000001", String.valueOf(msg.obj));
            } else if (requestCode == 7) {
                signProcess.startSign(String.valueOf(msg.obj));
            } else {
                sealImageManager.uploadSignImage(String.valueOf(msg.obj));
            }
            // Returning true marks the message as handled by this callback.
            return true;
        }));
    }

    public void returnResult(CossResultBase result) {
        hideLoading();
        // The callback runs after the loading box is hidden and before the activity finishes.
        CossApiCore.getInstance().getResultCallBack().onResult(result);
        finish();
    }

    public void returnError(String errCode, String errMsg) {
        returnErrorWithCertState(errCode, errMsg, false);
    }

    public void returnLoginError(String errCode, String errMsg) {
        // Login errors take the same path as other errors and never set a cert state.
        returnError(errCode, errMsg);
    }

    /**
     * @param certStateChanged 登录时证书即将过期, 结果带上 "0x82400001"
     */
    public void returnErrorWithCertState(String errCode, String errMsg, boolean certStateChanged) {
        // errCode and errMsg are written onto the fresh result from newResult; certState stays
        // unset unless the flag is true.
        CossResultBase result = newResult();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        if (certStateChanged) {
            result.setCertState("0x82400001");
        }
        returnResult(result);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here stops it from outliving the activity's window when the
        // activity ends without passing through returnResult.
        hideLoading();
        super.onDestroy();
    }
}
