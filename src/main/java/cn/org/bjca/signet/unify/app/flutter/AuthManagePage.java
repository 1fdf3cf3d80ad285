/*
 * Native side of the authorization-management Flutter page. It is a lazily created singleton that
 * subscribes once to the page's Flutter event channel and acts on the integer "type" argument.
 * Types 0 and 1 open the send and notice pages, type 2 starts a scan-to-sign flow, and type 3 is
 * accepted without action. The scan flow stores the event's pin and serviceInfo in fields, scans a
 * QR code and turns the result into a signing job id. It then runs a PIN challenge through
 * SignetCossApi and, on success, posts the authorizer id and job id back to Flutter as native
 * event type 0.
 */
package cn.org.bjca.signet.unify.app.flutter;

import static cn.org.bjca.signet.unify.app.consts.Consts.UNIFY_SDK_SUCCESS;
import static cn.org.bjca.signet.unify.app.consts.Consts.UNIFY_SDK_USER_CANCEL;
import static cn.org.bjca.signet.unify.app.consts.ServErrCode.QR_ERROR_MSG;

import android.app.Activity;
import android.text.TextUtils;

import cn.org.bjca.signet.coss.api.SignetCossApi;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.interfaces.CossSignPinCallBack;
import cn.org.bjca.signet.unify.app.bean.CossCodeBean;
import cn.org.bjca.signet.unify.app.bean.CossDataBean;
import cn.org.bjca.signet.unify.app.flutter.lan.AuthSendPage;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.Utils;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * description ：h5-授权管理
 */
public class AuthManagePage {
    private static AuthManagePage instance = null;

    /**
     * The first call builds the instance, which also registers the Flutter listener; every later
     * call returns that same object.
     */
    public static AuthManagePage getInstance() {
        if (instance == null) {
            instance = new AuthManagePage();
        }
        return instance;
    }

    public void open() {
        NativeRouter.open(NativeRouter.AUTH_MANAGE_PAGE);
    }

    //h5授权页事件
    private ListenerRemover authorizationManagePageRemover;

    /**
     * Incoming event types; an event whose type matches none of these falls through the switch and
     * is ignored.
     */
    private final int authManagePageEventTypeApply = 0;
    private final int authManagePageEventTypeNotice = 1;
    //扫描pdf二维码结果(进行coss签名)
    private final int authManagePageEventTypeCossQR = 2;
    private final int authManagePageEventTypeCancelAuth = 3;
    /**
     * Outgoing type on the native channel; it shares the value 0 with the apply event but travels
     * under a different event name.
     */
    private final int authManagePageNativeEventTypeCossScanQRResult = 0;

    private AuthManagePage() {
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        // The null check stops a repeated call from adding a second listener for the same event
        // name.
        if (authorizationManagePageRemover == null) {
            authorizationManagePageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterAuthorizationManagePageEvent,
                    (eventName, arguments) -> {
                        // The cast unboxes an Integer, so an event without a "type" entry throws
                        // here.
                        int type = (int) arguments.get("type");
                        switch (type) {
                            case authManagePageEventTypeApply:
                                AuthSendPage.getInstance().open();
                                break;
                            case authManagePageEventTypeNotice:
                                AuthNoticePage.getInstance().open();
                                break;
                            case authManagePageEventTypeCossQR:{
                                //扫描授权签名二维码
                                String authorizerName = (String) arguments.get("authorizerName");
                                String authorizerId = (String) arguments.get("authorizerId");
                                HashMap userInfo = (HashMap) arguments.get("userInfo");
                                // msspID is read from the nested userInfo map, so a type 2 event
                                // must carry userInfo.
                                String msspId = (String) userInfo.get("msspID");
                                // Stored in fields rather than passed along, because
                                // sendSignetQrCodeEvent reads them later inside the asynchronous
                                // scan callback.
                                serviceInfo  = (HashMap) arguments.get("serviceInfo");
                                pin = (String) arguments.get("pin");
                                authManageCossQrScan(msspId,authorizerName,authorizerId);
                            }
                            break;
                            case authManagePageEventTypeCancelAuth:
                                break;
                        }
                    });
        }
    }

    /**
     * Pin and service info from the most recent type 2 event; a new type 2 event overwrites both.
     */
    String pin;
    HashMap serviceInfo;
    /**
     * userName only feeds the scanner title; msspId and authorizerId pass through unchanged to the
     * signing step.
     */
    private void authManageCossQrScan(String msspId, String userName,String authorizerId) {
        Activity mContext = NativeRouter.getContext();
        //扫码签名COSS任务二维码
        String titleString = "即将代用 " + userName + " 授权的证书\n进行扫码签名";
        Utils.scanQrCode(mContext, titleString, qrResultBean -> {
            String errorCode = qrResultBean.getErrCode();
            // A successful scan proceeds; a user cancel ends silently, and any other error code is
            // shown in a dialog.
            if (UNIFY_SDK_SUCCESS.equals(errorCode)) {
                // A text starting with "SD_" is handed on unchanged as the signJobId and skips
                // JSON parsing, so "SD_abc" is sent as "SD_abc".
                String qrCodeInfo = qrResultBean.getQrCode();
                //增加扫码签署SignetPdf的处理
                if(!TextUtils.isEmpty(qrCodeInfo) && qrCodeInfo.startsWith("SD_")){
                    //“SD_”后面跟着的是签名的jobid
                    sendSignetQrCodeEvent(msspId,authorizerId,qrCodeInfo);
                    return;
                }

                String content;
                // Other texts are tried as JSON first; a failed parse gives null and leads to the
                // decrypt attempt below.
                CossCodeBean cossCodeBean = JsonUtil.json2Object(qrCodeInfo, CossCodeBean.class);
                // When JSON parsing fails but decryption yields text, the whole scanned string is
                // taken as encrypted and its decryption becomes the content. Decryption runs twice
                // in this branch, once to test and once to keep.
                if (cossCodeBean == null && !TextUtils.isEmpty(AndroidUtils.qrContentDecrypt(qrCodeInfo))) {
                    //此时qrCodeInfo为代用签名二维码的加密二维码信息，需要解密
                    content = AndroidUtils.qrContentDecrypt(qrCodeInfo);
                } else if (cossCodeBean == null) {
                    DialogUtil.showLongToast(mContext, QR_ERROR_MSG);
                    return ;
                } else if (TextUtils.isEmpty(cossCodeBean.getsUrl())) {
                    // A parsed bean must carry a non-empty sUrl before its O field is used.
                    DialogUtil.showLongToast(mContext, "二维码中sUrl为空");
                    return ;
                } else {
                    // Only the bean's O field is decrypted, and the resulting text is then read as
                    // CossDataBean JSON in decryptSignQrCode.
                    content = AndroidUtils.qrContentDecrypt(cossCodeBean.getO());
                }
                //代用签名==>解密插件返回的二维码
                decryptSignQrCode(msspId,content,authorizerId);
            } else if (!UNIFY_SDK_USER_CANCEL.equals(errorCode)) {
                DialogUtil.showTipsDialog(mContext, qrResultBean.getErrMsg());
            }
        });
    }

    /**
     * Takes the job id from the data field of the decrypted content; content that is not valid
     * CossDataBean JSON ends with the same QR error toast.
     */
    private void decryptSignQrCode(String msspId,String content,String authorizerId) {
        Activity mContext = NativeRouter.getContext();
        CossDataBean cossDataBean = JsonUtil.json2Object(content, CossDataBean.class);
        if (cossDataBean == null) {
            DialogUtil.showLongToast(mContext, QR_ERROR_MSG);
            return ;
        }
        sendSignetQrCodeEvent(msspId,authorizerId,cossDataBean.getData());
    }

    private void sendSignetQrCodeEvent(String msspId,String authorizerId,String signJobId){
        Activity mContext = NativeRouter.getContext();
        // The API instance is obtained on each call from the serviceId and baseUrl saved from the
        // last type 2 event.
        SignetCossApi bjCossSdk = SignetCossApi.getCossApiInstance((String) serviceInfo.get("serviceId"), (String) serviceInfo.get("baseUrl"));
        // Runs the PIN challenge for this msspId with the stored pin; the result arrives later in
        // the callback.
        bjCossSdk.cossSignChallengePinBackPin(mContext, msspId, pin, new CossSignPinCallBack() {
            @Override
            public void onCossSignPin(CossSignPinResult cossSignPinResult) {
                // Success is compared without regard to case, so "0X00000000" also counts as
                // success.
                if(cossSignPinResult.getErrCode().equalsIgnoreCase(UNIFY_SDK_SUCCESS)){
                    HashMap map = new HashMap();
                    map.put("authorizerId",authorizerId);
                    map.put("signJobId",signJobId);
                    Map<Object,Object> pageParams = new HashMap<>();
                    pageParams.put("type", authManagePageNativeEventTypeCossScanQRResult);
                    pageParams.put("data",map);
                    // Sends {type: 0, data: {authorizerId, signJobId}} on the native
                    // authorization-management channel.
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthorizationManagePageEvent,pageParams);
                }else{
                    // On failure nothing goes to Flutter; the user only sees a short toast with
                    // the error message.
                    DialogUtil.showShortToast(mContext,cossSignPinResult.getErrMsg());
                }
            }
        });
    }

}
