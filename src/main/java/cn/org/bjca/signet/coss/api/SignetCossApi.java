package cn.org.bjca.signet.coss.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.interfaces.CossReqCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;

import java.util.HashMap;

/**
 * 协同签名接口. 每个接口启动 SignetCossApiActivity, 由其按 reqCode 执行业务并回调结果
 */
public class SignetCossApi {

    private static SignetCossApi instance;

    private SignetCossApi() {
    }

    public static synchronized SignetCossApi getCossApiInstance(String appId, String baseUrl) {
        if (instance == null) {
            instance = new SignetCossApi();
        }
        CossApiCore.getInstance().setAppId(appId);
        CossApiCore.getInstance().setBaseUrl(baseUrl);
        return instance;
    }

    private void jump(Context context, int reqCode, Bundle extras) {
        Intent intent = new Intent(context, SignetCossApiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        extras.putInt("reqCode", reqCode);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * 激活码申请证书; pin 为空时由界面输入
     */
    public void reqCert(Context context, String authCode, String pin, CossReqCertCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossReqCert((CossReqCertResult) result));
        Bundle extras = new Bundle();
        extras.putString("authCode", authCode);
        extras.putString("pin", pin);
        jump(context, 1, extras);
    }

    /**
     * 激活码申请证书, 服务端同时核验姓名与证件号
     */
    public void reqCertWithIdenVerify(Context context, String authCode, String pin, String userName,
                                      String idNumber, String idType, CossReqCertCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossReqCert((CossReqCertResult) result));
        Bundle extras = new Bundle();
        extras.putString("authCode", authCode);
        extras.putString("pin", pin);
        extras.putString("userName", userName);
        extras.putString("idNumber", idNumber);
        extras.putString("idType", idType);
        jump(context, 2, extras);
    }

    /**
     * 签署服务端签名任务 (SD_ 开头的任务 ID 或其二维码内容), 结果带回 PIN 码
     */
    public void cossSignDataBackPin(Context context, String msspId, String signJobId, String pin, CossSignPinCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossSignPin((CossSignPinResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("signJobId", signJobId);
        extras.putString("pin", pin);
        jump(context, 5, extras);
    }

    /**
     * 挑战签名 (校验 PIN 码), 结果带回 PIN 码
     */
    public void cossSignChallengePinBackPin(Context context, String msspId, String pin, CossSignPinCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossSignPin((CossSignPinResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("pin", pin);
        jump(context, 9, extras);
    }

    /**
     * 本地用户列表, key 为 MSSP_ID, value 为用户名
     */
    public HashMap<String, String> getUserList(Context context) {
        return CoreDataBaseDao.getDaoInstance(context).getUserList(context, CossApiCore.getInstance().getAppId());
    }
}
