/*
 * Singleton front for signing operations. Most methods register a result callback on CossApiCore,
 * put their arguments into a Bundle and start SignetCossApiActivity with a numeric reqCode that
 * chooses the operation; the activity then reports through that callback. Each such call sets the
 * callback again before starting. A few methods skip the activity and work directly on
 * CoreDataBaseDao, returning or calling back before they return: disabling fingerprint,
 * getBioIDStatus, getCert, clearCert and getUserList. The appId used for all local lookups is the
 * one from the latest getCossApiInstance call.
 */
package cn.org.bjca.signet.coss.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.coss.bean.CossBatchSignResult;
import cn.org.bjca.signet.coss.bean.CossBioStatusResult;
import cn.org.bjca.signet.coss.bean.CossClearCertResult;
import cn.org.bjca.signet.coss.bean.CossGetCertResult;
import cn.org.bjca.signet.coss.bean.CossGetSignListResult;
import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;
import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.bean.SignListInfo;
import cn.org.bjca.signet.coss.enums.BioType;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.enums.SetSignImgType;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.interfaces.CossBatchSignCallBack;
import cn.org.bjca.signet.coss.interfaces.CossCertProcessCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignListCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetSignPicCallBack;
import cn.org.bjca.signet.coss.interfaces.CossGetUserStateCallBack;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.coss.interfaces.CossReqCertCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetAutoSignTimeCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetFingerCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSetSignImageCallBack;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 协同签名接口. 每个接口启动 SignetCossApiActivity, 由其按 reqCode 执行业务并回调结果
 */
public class SignetCossApi {

    /**
     * Created lazily under the synchronized getter and never replaced.
     */
    private static SignetCossApi instance;

    private SignetCossApi() {
    }

    /**
     * appId and baseUrl are written to CossApiCore on every call, even when the instance already
     * exists, so the last caller's values apply to everyone.
     */
    public static synchronized SignetCossApi getCossApiInstance(String appId, String baseUrl) {
        if (instance == null) {
            instance = new SignetCossApi();
        }
        CossApiCore.getInstance().setAppId(appId);
        CossApiCore.getInstance().setBaseUrl(baseUrl);
        return instance;
    }

    /**
     * reqCode values used below: 1 reqCert, 2 with identity check, 3 cert processing, 4 batch
     * sign, 5 sign job, 6 modify PIN, 7 sign with image, 8 enable fingerprint, 9 challenge, 10
     * sign picture, 11 set signature, 12 user state, 13 sign list, 14 auto-sign time.
     */
    private void jump(Context context, int reqCode, Bundle extras) {
        Intent intent = new Intent(context, SignetCossApiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity, such as an application context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // reqCode goes into the caller's own Bundle next to the operation arguments, so no
        // argument may use the key "reqCode".
        extras.putInt("reqCode", reqCode);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * 激活码申请证书; pin 为空时由界面输入
     */
    public void reqCert(Context context, String authCode, String pin, CossReqCertCallBack callBack) {
        // The activity must report a CossReqCertResult for reqCode 1, or this cast throws
        // ClassCastException inside the callback.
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
        // Same as reqCert apart from the three identity extras and reqCode 2.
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
        // Result is cast to CossSignPinResult, as for reqCodes 7 and 9.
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
        // No signJobId is sent; only the PIN check is requested.
        jump(context, 9, extras);
    }

    /**
     * 签署签名任务前先手写签名, 签名图片随任务提交; 结果带回 PIN 码
     */
    public void cossSignDataWithImageBackPin(Context context, String msspId, String signJobId, String pin, CossSignPinCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossSignPin((CossSignPinResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("signJobId", signJobId);
        extras.putString("pin", pin);
        // Same extras as cossSignDataBackPin; only reqCode 7 tells the activity to ask for
        // handwriting first.
        jump(context, 7, extras);
    }

    /**
     * 一次挑战签名 (一个 PIN 码) 签署多个签名任务, 结果带回 PIN 码
     */
    public void cossBatchSignBackPin(Context context, String msspId, String pin, ArrayList<String> signJobList,
                                     CossBatchSignCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onCossBatchSign((CossBatchSignResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("pin", pin);
        // The list is stored as a string ArrayList in the Bundle; the result is cast to
        // CossBatchSignResult.
        extras.putStringArrayList("signJobList", signJobList);
        jump(context, 4, extras);
    }

    /**
     * 证书状态处理: 证书待生成时向服务端下载, 否则以当前密钥认证后更新证书.
     * 成功时 certState 为空表示完成, 为 "89003038" 表示证书仍待生成
     */
    public void certProcessCenter(Context context, String msspId, String pin, CossCertProcessCallBack callBack) {
        // The reported result is passed on without a cast.
        CossApiCore.getInstance().setResultCallBack(callBack::onCertProcess);
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("pin", pin);
        jump(context, 3, extras);
    }

    /**
     * 修改 PIN 码; 为空的原 PIN 码与新 PIN 码由界面输入. 结果的 pin 为新 PIN 码
     */
    public void modifyPin(Context context, String msspId, String oldPin, String newPin, CossModifyPinCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onModifyPinResult((CossModifyPinResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        // The old PIN goes under the shared "pin" key, and the new one under "newPin".
        extras.putString("pin", oldPin);
        extras.putString("newPin", newPin);
        jump(context, 6, extras);
    }

    /**
     * 开启指纹: 校验 PIN 码后以指纹密钥加密保存, 签名时可由指纹取得; 关闭: 删除保存的 PIN 码
     */
    public void setFingerStatus(Context context, String msspId, String pin, CossSetFingerType type, CossSetFingerCallBack callBack) {
        // Disabling is done here without the activity; the callback runs on the caller's thread
        // before this method returns, and the registered result callback is left unchanged.
        if (type == CossSetFingerType.DISABLE_FINGER) {
            CossResultBase result = new CossResultBase();
            try {
                CoreDataBaseDao dao = CoreDataBaseDao.getDaoInstance(context);
                // Both stored values are overwritten with empty strings; emptying _FINGER_IV is
                // what makes getBioIDStatus report false afterwards.
                dao.updateInfo(msspId, CossApiCore.getInstance().getAppId(), "_FINGER_ENC_RESULT", "");
                dao.updateInfo(msspId, CossApiCore.getInstance().getAppId(), "_FINGER_IV", "");
                result.setErrCode("0x00000000");
                result.setErrMsg("成功");
            } catch (CossException e) {
                result.setErrCode(e.getErrCode());
                result.setErrMsg(e.getMessage());
            }
            callBack.onSetFinger(result);
            return;
        }
        // Any type other than DISABLE_FINGER goes through the activity with reqCode 8.
        CossApiCore.getInstance().setResultCallBack(callBack::onSetFinger);
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("pin", pin);
        jump(context, 8, extras);
    }

    /**
     * 是否已开启指纹
     */
    public CossBioStatusResult getBioIDStatus(Context context, String msspId, BioType bioType) {
        CossBioStatusResult result = new CossBioStatusResult();
        // TextUtils.isEmpty treats null and "" alike, so the status is true only when a non-empty
        // _FINGER_IV is stored for this msspId and appId.
        result.setBioStatus(!TextUtils.isEmpty(CoreDataBaseDao.getDaoInstance(context)
                .getInfo(msspId, CossApiCore.getInstance().getAppId(), "_FINGER_IV")));
        // Success is reported whatever was found; the bioType argument is not read.
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        return result;
    }

    /**
     * 按 ID 获取签名图片; signImgId 为空时为用户的手写签章
     */
    public void getSignPic(Context context, String msspId, String signImgId, CossGetSignPicCallBack callBack) {
        // A null or empty signImgId is passed through as is.
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onGetSignPic((CossGetSignPicResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        extras.putString("signImgId", signImgId);
        jump(context, 10, extras);
    }

    /**
     * 设置手写签章: 取回已保存的签章, 在手写板上重新书写后上传
     */
    public void setSignatureImage(Context context, String msspId, SetSignImgType type, CossSetSignImageCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onSetSignImage((CossUploadSignatureResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        // Only msspId is sent; the type argument is not put into the extras.
        jump(context, 11, extras);
    }

    /**
     * 用户状态: 正常为 "200", 证书即将过期 "0x82400001", 证书待生成 "89003038", 其余为服务端状态码
     */
    public void getUserState(Context context, String msspId, CossGetUserStateCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onGetUserState((CossGetUserStateResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        jump(context, 12, extras);
    }

    /**
     * 分页获取签名任务列表
     */
    public void getSignList(Context context, String msspId, SignListInfo signListInfo, CossGetSignListCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(result -> callBack.onGetSignList((CossGetSignListResult) result));
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        // SignListInfo travels as a Serializable extra, so it must stay Serializable.
        extras.putSerializable("signListInfo", signListInfo);
        jump(context, 13, extras);
    }

    /**
     * 设置自动签名时间段 (秒)
     */
    public void setAutoSignTime(Context context, String msspId, String autoSignTime, CossSetAutoSignTimeCallBack callBack) {
        CossApiCore.getInstance().setResultCallBack(callBack::onSetAutoSignTime);
        Bundle extras = new Bundle();
        extras.putString("msspId", msspId);
        // autoSignTime is sent as the caller's string, without checking it here.
        extras.putString("autoSignTime", autoSignTime);
        jump(context, 14, extras);
    }

    /**
     * 本地保存的证书
     */
    public CossGetCertResult getCert(Context context, String msspId, CertType certType) {
        // The map holds one entry, for the requested type, under a key built as "_" plus
        // certType's string form.
        HashMap<CertType, String> userCertMap = new HashMap<>();
        userCertMap.put(certType, CoreDataBaseDao.getDaoInstance(context)
                .getInfo(msspId, CossApiCore.getInstance().getAppId(), "_" + certType));
        CossGetCertResult result = new CossGetCertResult();
        // The success code is set even when nothing is stored, so callers must check the map value
        // itself.
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setUserCertMap(userCertMap);
        return result;
    }

    /**
     * 清除本地的用户证书与密钥
     */
    public CossClearCertResult clearCert(Context context, String msspId) {
        CossClearCertResult result = new CossClearCertResult();
        try {
            // Removes the local records keyed by this msspId and the current appId; a
            // CossException turns into its own code and message.
            CoreDataBaseDao.getDaoInstance(context).delete(msspId, CossApiCore.getInstance().getAppId());
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
        } catch (CossException e) {
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 本地用户列表, key 为 MSSP_ID, value 为用户名
     */
    public HashMap<String, String> getUserList(Context context) {
        // Only users saved under the current appId are listed.
        return CoreDataBaseDao.getDaoInstance(context).getUserList(context, CossApiCore.getInstance().getAppId());
    }
}
