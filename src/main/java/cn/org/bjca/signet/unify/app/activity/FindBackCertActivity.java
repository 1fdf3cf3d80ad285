/*
 * Lets a user recover a certificate identity by entering a name, ID type and ID number, then
 * returns the outcome to the calling screen through setResult. initData reads the caller's extras
 * and, when an msspId is given, fills in and locks the matching locally stored name. onClick
 * validates the input and calls findBackUser, which posts a request to the server. Only when the
 * server accepts does reqCert run the SDK find-back step. initData must run before any click,
 * because onClick uses selectDialog and idTypeMap.
 */
package cn.org.bjca.signet.unify.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;
import cn.org.bjca.signet.component.core.enums.IdCardType;
import cn.org.bjca.signet.unify.app.R;
import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.protocol.FindBackCertRequest;
import cn.org.bjca.signet.unify.app.protocol.ResponseBase;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.OkHttpUtil;
import cn.org.bjca.signet.unify.app.utils.Utils;
import cn.org.bjca.signet.unify.app.view.IDCardSelectDialog;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.bean.UserListResult;
import cn.org.bjca.unifysdk.signet.SignetApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FindBackCertActivity extends BaseActivity implements View.OnClickListener {
    private EditText etName;
    private EditText etIdNo;
    private TextView tvIdType;
    private IDCardSelectDialog selectDialog;

    private String msspId;
    private String accessToken;
    private String mobile;
    /**
     * Event type sent to the Flutter root page after the server reports an expired login.
     */
    private final int rootPageNativeEventTypeWanLoginOut = 4;

    /**
     * 按 msspId 查到的用户姓名，非空时代替输入的姓名提交
     */
    private String modifyPinName;

    /**
     * Maps each label shown in tvIdType to the type code sent to the server; its keys are the same
     * four labels given to the selection dialog.
     */
    private HashMap<String, String> idTypeMap = new HashMap<>();

    @Override
    protected void setLayout() {
        setContentView(R.layout.bjca_activity_signet_findback_user);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        etName = (EditText) findViewById(R.id.et_findback_name);
        etIdNo = (EditText) findViewById(R.id.et_findback_idCard);
        tvIdType = (TextView) findViewById(R.id.tv_findback_idCardType_select);
        findViewById(R.id.btn_findback_submit).setOnClickListener(this);
        findViewById(R.id.iv_back_findback).setOnClickListener(this);
        tvIdType.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // accessToken is sent with the server request, and mobile is only passed back in the
        // success result.
        accessToken = getIntent().getStringExtra("accessToken");
        mobile = getIntent().getStringExtra("mobile");
        msspId = getIntent().getStringExtra("msspId");
        // With an msspId, the local SDK user list is searched for that id; on a match the name is
        // masked, shown and locked, and the stored name is kept for submission.
        if (!TextUtils.isEmpty(msspId)){
            UserListResult userListResult = SignetApi.getInstance(this).getUserList(this);
            if ("0x00000000".equals(userListResult.getErrCode())) {
                List<UserBean> list = userListResult.getUserList();
                for (UserBean bean : list) {
                    if (msspId.equals(bean.getMsspID())) {
                        modifyPinName = bean.getName();
                        // Only the first character is masked, so a three-character name shows as
                        // "*" followed by its last two characters.
                        etName.setText("*" + modifyPinName.substring(1));
                        etName.setEnabled(false);
                        break;
                    }
                }
            }
        }


        // The default label makes the type resolve to "SF" if the user never opens the dialog.
        tvIdType.setText("身份证");
        idTypeMap.put("身份证", "SF");
        idTypeMap.put("护照", "HZ");
        idTypeMap.put("港澳台身份证", "GA");
        idTypeMap.put("其他", "QT");
        List<String> idTypeList = new ArrayList<>();
        idTypeList.add("身份证");
        idTypeList.add("护照");
        idTypeList.add("港澳台身份证");
        idTypeList.add("其他");
        // The dialog receives tvIdType, and onClick reads the chosen type back from that view's
        // text.
        selectDialog = new IDCardSelectDialog(this, tvIdType, idTypeList);

        SignetApi.getInstance(this).setShowPrivacy(this,false);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_findback_submit:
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
                // The type is looked up by the displayed label; a label with no entry gives null,
                // which skips the format check and reaches reqCert as a null card type.
                String idType = idTypeMap.get(tvIdType.getText());
                // Only the "SF" type gets a format check; other types accept any non-empty number.
                if ("SF".equals(idType)) {
                    if (!Utils.isIDNumber(idNo)) {
                        DialogUtil.showTipsDialog(this, "请输入合法的证件号");
                        return;
                    }
                }
                // The masked text in a locked field is never submitted; the full stored name
                // replaces it.
                if (!TextUtils.isEmpty(modifyPinName)){
                    name = modifyPinName;
                }
                findBackUser(name, idNo, idType);
                break;
            case R.id.iv_back_findback:
                // Going back returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_findback_idCardType_select:
                if (!selectDialog.isShowing()) {
                    selectDialog.show();
                }
                break;
        }
    }

    /**
     * Shows a progress dialog and posts the request as JSON; both callbacks close the dialog
     * before they act, so it never stays open after a reply or failure.
     */
    private void findBackUser(String name, String idNo, String idType) {
        AndroidUtils.showProgressDialog(this);
        FindBackCertRequest findBackCertRequest = new FindBackCertRequest();
        findBackCertRequest.setVersion("1.1.0");
        findBackCertRequest.setAccessToken(accessToken);
        findBackCertRequest.setIdCardType(idType);
        findBackCertRequest.setIdNumber(idNo);
        findBackCertRequest.setRealName(name);
        String serverEnv = AppShareUtil.getInfo(this, "SERVER_ENV");
        String baseUrl = "https://server.example:7676/ASMSServer";
        // Only the value "Dev" selects the dev host; any other value, including a missing one,
        // keeps the default URL.
        if (!"Online".equals(serverEnv) && "Dev".equals(serverEnv)) {
            baseUrl = "https://dev-server.example:7676/ASMSServer";
        }
        OkHttpUtil.postRequestAsync(this, baseUrl + "/user/findbackcert", JsonUtil.object2Json(findBackCertRequest), ResponseBase.class, new HttpResultCallBack<ResponseBase>() {
            @Override
            public void onSuccess(ResponseBase result) {
                AndroidUtils.closeProgressDialog();
                String status = result.getStatus();
                // Status "0000" continues to the SDK step with the same name, number and type that
                // were sent.
                if ("0000".equals(status)) {
                    reqCert(name, idNo, idType);
                } else if ("82000201".equals(status)) {
                    // The dialog's button returns errCode "82000201" with RESULT_OK, finishes the
                    // page, and then tells the Flutter root page with event type 4.
                    DialogUtil.showDialog(FindBackCertActivity.this, "提示", "本次登录时效已到期，为了确保您的使用安全使用，请重新登录。", v -> {
                        Intent intent = new Intent();
                        intent.putExtra("errCode", "82000201");
                        setResult(RESULT_OK, intent);
                        finish();

                        HashMap<Object, Object> paramsMap = new HashMap<>();
                        paramsMap.put("type", rootPageNativeEventTypeWanLoginOut);
                        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, paramsMap);
                    });
                } else {
                    // For any other status the server's message is shown and the page stays open,
                    // so the user can retry.
                    DialogUtil.showTipsDialog(FindBackCertActivity.this, result.getMessage());
                }
            }

            @Override
            public void onFailure(String msg) {
                AndroidUtils.closeProgressDialog();
                DialogUtil.showTipsDialog(FindBackCertActivity.this, msg);
            }
        });

    }

    /**
     * Turns the type code into the SDK enum; a code outside the four known ones passes null to
     * findbackUserInfo.
     */
    private void reqCert(String name, String idNo, String idType) {
        IdCardType findBackIDCardType = null;
        if ("SF".equals(idType)) {
            findBackIDCardType = IdCardType.SF;
        } else if ("HZ".equals(idType)) {
            findBackIDCardType = IdCardType.HZ;
        } else if ("GA".equals(idType)) {
            findBackIDCardType = IdCardType.GA;
        } else if ("QT".equals(idType)) {
            findBackIDCardType = IdCardType.QT;
        }
        SignetApi.getInstance(FindBackCertActivity.this).findbackUserInfo(this, name, idNo,
                findBackIDCardType, null, (FindBackUserResult result) -> {
                    String errCode = result.getErrCode();
                    Intent intent = new Intent();
                    // On success the caller gets the new msspId, the submitted name (the stored
                    // full name when one was found) and the mobile taken from the intent.
                    if ("0x00000000".equals(errCode)) {
                        intent.putExtra("errCode", "0x00000000");
                        intent.putExtra("msspId", result.getMsspID());
                        intent.putExtra("name", name);
                        intent.putExtra("mobile", mobile);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (!"0x11000001".equals(errCode)) {
                        intent.putExtra("errCode", errCode);
                        intent.putExtra("errMsg", result.getErrMsg());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }


}
