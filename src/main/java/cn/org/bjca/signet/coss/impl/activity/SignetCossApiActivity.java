package cn.org.bjca.signet.coss.impl.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.sign.CertRegistration;
import cn.org.bjca.signet.coss.impl.sign.SignFlow;
import cn.org.bjca.signet.coss.impl.sign.SignProcess;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;

/**
 * 类说明  界面跳转业务处理中转类: 按 reqCode 启动业务流程, 展示加载框与 PIN 码输入, 返回结果
 */
public class SignetCossApiActivity extends AppCompatActivity {
    public int requestCode;

    private ProgressDialog loadingDialog;
    private CertRegistration certRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        requestCode = extras.getInt("reqCode");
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
            //签署签名任务
            case 5:
                new SignProcess(this, msspId, extras.getString("signJobId"), pin).begin();
                break;
            //挑战签名
            case 9:
                new SignFlow(this, msspId, pin).start();
                break;
        }
    }

    /**
     * 错误结果的类型与该请求成功时的结果类型一致
     */
    private CossResultBase newResult() {
        switch (requestCode) {
            case 1:
            case 2:
                return new CossReqCertResult();
            case 5:
            case 9:
                return new CossSignPinResult();
            default:
                return new CossResultBase();
        }
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 注册成功但未给 PIN 码: 输入 PIN 码后继续生成密钥
     */
    public void onRegistered() {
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
     * 手写签名输入 (reqCode 7) 尚未接入
     */
    public void showSignImageInput(String image) {
        returnError("0x12200000", "暂不支持此功能");
    }

    public void returnResult(CossResultBase result) {
        hideLoading();
        CossApiCore.getInstance().getResultCallBack().onResult(result);
        finish();
    }

    public void returnError(String errCode, String errMsg) {
        CossResultBase result = newResult();
        result.setErrCode(errCode);
        result.setErrMsg(errMsg);
        returnResult(result);
    }

    public void returnLoginError(String errCode, String errMsg) {
        returnError(errCode, errMsg);
    }

    /**
     * @param certStateChanged 登录时证书即将过期, 结果带上 "0x82400001"
     */
    public void returnErrorWithCertState(String errCode, String errMsg, boolean certStateChanged) {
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
        hideLoading();
        super.onDestroy();
    }
}
