/*
 * Bridges the Flutter certificate-management page to the native COSS and Signet certificate SDKs.
 * A single lazily created instance registers one FlutterBoost listener. The listener dispatches
 * each incoming event by its integer "type" to PIN change, certificate deletion, download, update,
 * lookup or parsing. Results go back to Flutter as maps on the native manage-certificate channel,
 * or appear as toasts and dialogs. COSS certificate state is persisted in AppShareUtil under the
 * key "CERT_STATE" + serviceId + msspID, which several branches write and the analyze branch reads
 * back.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.coss.bean.CossClearCertResult;
import cn.org.bjca.signet.coss.bean.CossModifyPinResult;
import cn.org.bjca.signet.coss.enums.CertType;
import cn.org.bjca.signet.coss.interfaces.CossModifyPinCallBack;
import cn.org.bjca.signet.unify.app.activity.FindBackCertActivity;
import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.lan.CossReqCert;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.MapUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.coss.bean.SignDataResult;
import cn.org.bjca.unifysdk.coss.callback.SignDataCallBack;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.CertResult;
import cn.org.bjca.unifysdk.signet.callback.SignDataResultCallBack;

import com.froad.eid.unify.utils.StringUtil;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CertManagePage {

    /**
     * Type codes that Flutter sends on kFlutterCertificateManagePageEvent; the listener's switch
     * matches them against arguments.get("type").
     */
    private final int certificateManagePageEventTypeAnalyzeCert = 0;
    private final int certificateManagePageEventTypeUpdateCossPIN = 1;
    private final int certificateManagePageEventTypeUpdateSignetPIN = 2;
    private final int certificateManagePageEventTypeDeleteCossCert = 3;
    private final int certificateManagePageEventTypeDeleteSigneCert = 4;
    /**
     * Public so other classes can use it, and sent as the "type" on the native channel after a
     * COSS certificate download succeeds, so it belongs with the native codes rather than the
     * incoming ones.
     */
    public static final int certificateManagePageEventTypDownloadCossCertSuc = 2;
    private final int certificateManagePageEventTypDownloadCossCert = 7;
    private final int certificateManagePageEventTypeUpdateCert = 8;
    private final int certificateManagePageEventTypeGetCossCert = 9;
    private final int certificateManagePageEventTypeGetSignetCert = 10;

    /**
     * Type codes this class puts in the "type" entry of maps it sends to Flutter on
     * kNativeManageCertificatePageEvent.
     */
    private final int certificateManagePageNativeEventTypeAnalyzeCert = 0;
    private final int certificateManagePageNativeEventTypeCossScanQRResult = 1;
    private final int certificateManagePageNativeEventTypeUpdateCossPINSuc = 1;
    private final int certificateManagePageNativeEventTypeDeleteCossCertSuc = 2;
    private final int certificateManagePageNativeEventTypeDeleteSigneCertSuc = 3;
    private final int certificateManagePageNativeEventTypeGetCossCert = 4;
    private final int certificateManagePageNativeEventTypeGetSignetCert = 5;

    /**
     * Set once the listener is registered; being non-null keeps addFlutterEventListener from
     * registering a second listener.
     */
    private ListenerRemover certificateManageRemover;

    private static CertManagePage instance;

    /**
     * The constructor registers the listener, so the first getInstance call is what starts
     * handling manage-page events.
     */
    private CertManagePage() {

        addFlutterEventListener();
    }

    public static CertManagePage getInstance() {
        if (instance == null) {
            instance = new CertManagePage();
        }
        return instance;
    }

    /**
     * 打开证书管理页面
     */
    public void open(Map datas) {

        NativeRouter.open(NativeRouter.CERT_MANAGE_PAGE, datas);
    }


    private void addFlutterEventListener() {
        if (certificateManageRemover == null) {
            // The activity is fetched from NativeRouter on every event rather than captured, so
            // each SDK call and dialog uses whichever activity is current at that moment.
            certificateManageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterCertificateManagePageEvent, (name, arguments) -> {
                Activity context = NativeRouter.getContext();

                // serviceInfo and msspId are read from the top level for every type; the
                // delete-COSS branch ignores them and reads its values from the nested "data" map
                // instead.
                HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
                String msspId = (String) arguments.get("msspId");

                // Unmatched type values fall to default and are ignored.
                switch ((int) arguments.get("type")) {

                    case certificateManagePageEventTypeAnalyzeCert:

                        HashMap userCertInfo = (HashMap) arguments.get("userCertInfo");
                        HashMap userInfo = (HashMap) arguments.get("userInfo");
                        // The state stays "" when no userInfo is given; otherwise it is the value
                        // last stored for this service and user, e.g. serviceId "s1" and msspID
                        // "u9" read the key "CERT_STATEs1u9".
                        String certState = "";
                        if (userInfo != null) {
                            String coss_cert_info_key = "CERT_STATE" + serviceInfo.get("serviceId") + userInfo.get("msspID");
                            certState = AppShareUtil.getInfo(NativeRouter.getContext(), coss_cert_info_key);
                        }
                        analyzeFlutterCert(userCertInfo, certState);

                        break;
                    case certificateManagePageEventTypeUpdateCossPIN:

                        HashMap pinUserInfo = (HashMap) arguments.get("userInfo");
                        String baseUrl = (String) serviceInfo.get("baseUrl");
                        String pinMsspId = (String) pinUserInfo.get("msspID");
                        String coss_appId = (String) serviceInfo.get("serviceId");
                        CossApi cossApi = CossApi.getInstance(context, coss_appId, baseUrl);

                        // Flutter receives no immediate reply; the answer arrives later through
                        // the callback, which sends the new PIN or a state via
                        // sendFlutterGetNewPin.
                        cossApi.modifyPin(context, pinMsspId, "", "", true, new CossModifyPinCallBack() {
                            @Override
                            public void onModifyPinResult(CossModifyPinResult cossModifyPinResult) {

                                String errCode = cossModifyPinResult.getErrCode();
                                // The success code is compared ignoring case, so "0X00000000" also
                                // counts as success.
                                if (errCode.equalsIgnoreCase("0x00000000")) {

                                    // A successful change that still reports a cert state stores a
                                    // fixed state and starts the update flow with a notice that
                                    // validity is under a month. Flutter gets the new PIN only
                                    // once that flow reports its resulting state.
                                    if (!TextUtils.isEmpty(cossModifyPinResult.getCertState())) {

                                        AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + pinMsspId, "0x82400001");
                                        UpdateCertUtils.updateCert(context, cossApi, coss_appId, pinMsspId, cossModifyPinResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                                            @Override
                                            public void onResult(String certState) {
                                                sendFlutterGetNewPin(cossModifyPinResult.getPin(), certState);
                                            }
                                        }, null);
                                    } else {
                                        sendFlutterGetNewPin(cossModifyPinResult.getPin(), "");
                                    }
                                } else {
                                    // Each handled error code is stored as the user's cert state
                                    // before acting. 89004042 goes through the update flow, and
                                    // Flutter then gets an empty PIN with the resulting state.
                                    // 89004041 shows the expired dialog and reports the code at
                                    // once. 89003038 only shows a tip, so Flutter gets no event in
                                    // that case.
                                    if (errCode.equals("89004042")) {

                                        AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + pinMsspId, errCode);

                                        UpdateCertUtils.updateCert(context, cossApi, coss_appId, pinMsspId, cossModifyPinResult.getPin(), cossModifyPinResult.getErrMsg(), new UpdateCertUtils.CertResultCallback() {
                                            @Override
                                            public void onResult(String certState) {

                                                sendFlutterGetNewPin("", certState);
                                            }
                                        }, null);
                                    } else if (errCode.equals("89004041")) {

                                        AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + pinMsspId, errCode);

                                        UpdateCertUtils.expireCannotUpdateToDownCert(context, null, cossModifyPinResult.getErrMsg(), null);
                                        sendFlutterGetNewPin("", errCode);
                                    } else if (errCode.equals("89003038")) {

                                        AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + pinMsspId, errCode);

                                        DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                                    } else {

                                        // Any unlisted error code only shows its message; nothing
                                        // is stored and Flutter is not notified.
                                        DialogUtil.showShortToast(context, cossModifyPinResult.getErrMsg());
                                    }
                                }
                            }
                        });

                        break;
                    case certificateManagePageEventTypeUpdateSignetPIN:

                        String accessToken = (String) arguments.get("accessToken");
                        String mobile = (String) arguments.get("mobile");
                        Intent intent = new Intent(context, FindBackCertActivity.class);
                        intent.putExtra("accessToken", accessToken);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("msspId", msspId);
                        // The outcome returns to the hosting activity under REQ_CERT_REQUEST_CODE,
                        // not to this listener.
                        context.startActivityForResult(intent, MyFlutterBoostActivity.REQ_CERT_REQUEST_CODE);

                        break;
                    case certificateManagePageEventTypeDeleteCossCert:

                        // This branch reads user, service and PIN from the nested "data" map, so a
                        // call without "data" or its "userInfo" fails here.
                        Map cossParams = (Map) arguments.get("data");
                        HashMap cosUserInfo = (HashMap) cossParams.get("userInfo");
                        HashMap cossServiceInfo = (HashMap) cossParams.get("serviceInfo");

                        String cosscertPin = (String) cossParams.get("pin");

                        String cossMsspId = (String) cosUserInfo.get("msspID");
                        CossApi cossApiDel = CossApi.getInstance(context, (String) cossServiceInfo.get("serviceId"), (String) cossServiceInfo.get("baseUrl"));

                        // The PIN is proven by a challenge signature before clearing. Clearing
                        // also goes ahead when UpdateCertUtils.isErrorCode accepts the returned
                        // code, so some non-success results still lead to deletion.
                        cossApiDel.challengeSign(context, cossMsspId, cosscertPin, false, new SignDataCallBack() {
                            @Override
                            public void onSignData(SignDataResult signDataResult) {

                                if (!signDataResult.getErrCode().equalsIgnoreCase("0x00000000") && !UpdateCertUtils.isErrorCode(signDataResult.getErrCode())) {

                                    DialogUtil.showShortToast(context, signDataResult.getErrMsg());
                                } else {
                                    deleteCossCert(context, cossApiDel, cossMsspId);
                                }

                            }
                        });
                        break;
                    case certificateManagePageEventTypeDeleteSigneCert:

                        String pin = (String) arguments.get("pin");

                        SignetApi signetApiDelete = SignetApi.getInstance(context);
                        // Unlike the COSS branch, only an exact success code allows the Signet
                        // certificate to be cleared.
                        signetApiDelete.challengeSign(context, msspId, pin, false, new SignDataResultCallBack() {
                            @Override
                            public void onSignResult(cn.org.bjca.unifysdk.signet.bean.SignDataResult signDataResult) {

                                if (signDataResult.getErrCode().equalsIgnoreCase("0x00000000")) {

                                    SignetApi signetApi = SignetApi.getInstance(context);

                                    // clearCert returns its result directly, so the success event
                                    // is sent from inside the signature callback.
                                    SignetBaseResult result = signetApi.clearCert(context, msspId);

                                    if (result.getErrCode().equalsIgnoreCase("0x00000000")) {
                                        Map map = new HashMap();
                                        map.put("type", certificateManagePageNativeEventTypeDeleteSigneCertSuc);
                                        NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, map);
                                    } else {
                                        DialogUtil.showShortToast(context, result.getErrMsg());
                                    }
                                } else {

                                    DialogUtil.showShortToast(context, signDataResult.getErrMsg());
                                }

                            }
                        });

                        break;
                    case certificateManagePageEventTypDownloadCossCert:

                        // On success the manage page is told first. The result page is opened
                        // afterwards, and its open call closes the manage page.
                        CossReqCert.startReqCert(arguments, serviceInfo, new LanReqCertCallBack() {
                            @Override
                            public void onSuccess(String errCode, String errMsg, Map autoLoginParam) {

                                Map map = new HashMap();
                                map.put("type", certificateManagePageEventTypDownloadCossCertSuc);
                                NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, map);

                                CertResultPage.getInstance().initCertResultSuccess(false, errCode, errMsg, autoLoginParam);

                            }

                            @Override
                            public void onFail(String errCode, String errMsg) {

                                // A failed download is shown with the PIN-modification failure
                                // layout, not the generic COSS failure one.
                                CertResultPage.getInstance().initCertResultFailModifyPin(errCode, errMsg);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case certificateManagePageEventTypeUpdateCert:

                        updateCert(arguments, context, serviceInfo);

                        break;
                    case certificateManagePageEventTypeGetCossCert:

                        getCossCert(arguments);

                        break;

                    case certificateManagePageEventTypeGetSignetCert:

                        geSignetCert(msspId);

                        break;
                    default:
                        break;
                }

            });
        }
    }

    /**
     * Runs the COSS certificate process for the user and PIN in the arguments, then sends the
     * outcome to Flutter as a PIN event with an empty PIN and the resulting state. The stored
     * state is updated to match.
     */
    private void updateCert(Map arguments, Activity context, HashMap serviceInfo) {

        String pin = (String) arguments.get("pin");
        HashMap userInfo = (HashMap) arguments.get("userInfo");

        String coss_appId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        String userMsspId = (String) userInfo.get("msspID");
        CossApi cossApiUpdate = CossApi.getInstance(context, coss_appId, baseUrl);

        cossApiUpdate.certProcessCenter(context, userMsspId, pin, resultBase -> {
            String errCodeTemp = resultBase.getErrCode();
            String errMsgTemp = resultBase.getErrMsg();
            String certStateTemp = resultBase.getCertState();

            if ("0x00000000".equals(errCodeTemp)) {

                // An empty state means the update finished. Flutter is told the state is cleared,
                // the stored state is blanked, and the new certificate is fetched and re-parsed so
                // the page shows fresh details.
                if (TextUtils.isEmpty(certStateTemp)) {

                    sendFlutterGetNewPin("", "");
                    AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + userMsspId, "");

                    getCossCertAndRefreshFlutter(coss_appId, baseUrl, userMsspId);

                    DialogUtil.showTipsDialog(context, "更新证书成功");

                } else {
                    // Success with a non-empty state is stored and shown as the
                    // certificate-not-yet-generated tip.
                    sendFlutterGetNewPin("", certStateTemp);
                    AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + userMsspId, certStateTemp);
                    DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                }

            } else {

                if ("89004041".equals(errCodeTemp)) {

                    sendFlutterGetNewPin("", errCodeTemp);
                    DialogUtil.showTipsDialog(context, "签名失败，当前证书已过期且无法更新，请重新下证。");
                    AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + userMsspId, errCodeTemp);
                } else if ("0x11000001".equals(errCodeTemp)) {

                } else {

                    // Other failures store the state only when one was returned. The tip shown
                    // depends on that state, not on the error code, so a failure whose state is
                    // 89003038 gets the not-generated tip and a Flutter event, while any other
                    // shows errMsg alone.
                    if (!TextUtils.isEmpty(certStateTemp)) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + coss_appId + userMsspId, certStateTemp);
                    }

                    if ("89003038".equals(certStateTemp)) {

                        sendFlutterGetNewPin("", certStateTemp);
                        DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                    } else {

                        DialogUtil.showTipsDialog(context, errMsgTemp);
                    }
                }
            }
        });
    }

    /**
     * Fetches only the SM2 signing certificate and passes it, under the key "SM2_SIGN_CERT", to
     * analyzeFlutterCert with an empty state. Flutter therefore receives parsed details rather
     * than the raw certificate.
     */
    private void getCossCertAndRefreshFlutter(String coss_appId, String baseUrl, String userMsspId) {
        Activity context = NativeRouter.getContext();
        CossApi cossApi = CossApi.getInstance(context, coss_appId, baseUrl);
        cossApi.getCert(context, userMsspId, CertType.SM2_SIGN_CERT, result -> {

            if ("0x00000000".equals(result.getErrCode())) {
                HashMap<CertType, String> userCertMap = result.getUserCertMap();
                HashMap<String, String> param = new HashMap();
                param.put("SM2_SIGN_CERT", userCertMap.get(CertType.SM2_SIGN_CERT));
                analyzeFlutterCert(param, "");
            } else {

                DialogUtil.showTipsDialog(context, result.getErrMsg());
            }

        });

    }

    /**
     * Reads all of the user's Signet certificates synchronously and sends them to Flutter keyed by
     * the enum constant's toString.
     */
    private void geSignetCert(String msspId) {

        Activity context = NativeRouter.getContext();
        SignetApi signetApi = SignetApi.getInstance(context);
        cn.org.bjca.signet.component.core.bean.results.GetCertResult result = signetApi.getUserCert(context, msspId, cn.org.bjca.signet.component.core.enums.CertType.ALL_CERT);

        if ("0x00000000".equals(result.getErrCode())) {
            HashMap<cn.org.bjca.signet.component.core.enums.CertType, String> userCertMap = result.getUserCertMap();
            Set<Map.Entry<cn.org.bjca.signet.component.core.enums.CertType, String>> entries = userCertMap.entrySet();

            String certName;
            String cert;
            Map signetCertListMap = new HashMap<>();

            for (Map.Entry<cn.org.bjca.signet.component.core.enums.CertType, String> entry : entries) {
                certName = entry.getKey().toString();
                cert = entry.getValue();
                // Empty certificates are dropped; a result with two entries, one of them empty,
                // yields a one-entry map.
                if (!TextUtils.isEmpty(cert)) {
                    signetCertListMap.put(certName, cert);
                }
            }
            // When every certificate is empty, the method returns without sending an event or
            // showing a dialog, so Flutter gets no reply.
            if (signetCertListMap.size() == 0) {
                return;
            }

            Map signetMap = new HashMap();
            signetMap.put("type", certificateManagePageNativeEventTypeGetSignetCert);
            signetMap.put("data", signetCertListMap);

            NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, signetMap);

        } else {


            DialogUtil.showTipsDialog(context, result.getErrMsg());
        }

    }

    /**
     * Like getCossCertAndRefreshFlutter, but it sends the raw SM2 signing certificate under the
     * GetCossCert type instead of parsing it.
     */
    private void getCossCert(Map arguments) {

        Activity context = NativeRouter.getContext();
        HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");

        String baseUrl = (String) serviceInfo.get("baseUrl");
        String coss_appId = (String) serviceInfo.get("serviceId");
        HashMap userInfo = (HashMap) arguments.get("userInfo");
        String userMsspId = (String) userInfo.get("msspID");

        CossApi cossApi = CossApi.getInstance(context, coss_appId, baseUrl);
        cossApi.getCert(context, userMsspId, CertType.SM2_SIGN_CERT, result -> {

            if ("0x00000000".equals(result.getErrCode())) {
                HashMap<CertType, String> userCertMap = result.getUserCertMap();
                Map param = new HashMap();
                param.put("SM2_SIGN_CERT", userCertMap.get(CertType.SM2_SIGN_CERT));

                Map map = new HashMap();
                map.put("type", certificateManagePageNativeEventTypeGetCossCert);
                map.put("data", param);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, map);

            } else {

                DialogUtil.showTipsDialog(context, result.getErrMsg());
            }

        });
    }


    /**
     * The "pin" key is added only when non-empty. "errCode" is always present, and "" means no
     * state.
     */
    private void sendFlutterGetNewPin(String pin, String certState) {
        // The type is always UpdateCossPINSuc, even when the caller is reporting a failure state
        // with an empty PIN; Flutter has to tell the cases apart by the data.
        Map newPinMap = new HashMap();
        newPinMap.put("type", certificateManagePageNativeEventTypeUpdateCossPINSuc);
        Map data = new HashMap();
        if (StringUtil.isNotEmpty(pin)) {

            data.put("pin", pin);
        }
        data.put("errCode", certState);
        newPinMap.put("data", data);

        NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, newPinMap);
    }

    /**
     * clearCert returns synchronously. Only success notifies Flutter; a failure shows its message
     * as a toast.
     */
    private void deleteCossCert(Context context, CossApi cossApi, String userMsspId) {

        CossClearCertResult result = cossApi.clearCert(context, userMsspId);

        if (result.getErrCode().equalsIgnoreCase("0x00000000")) {

            Map map = new HashMap();
            map.put("type", certificateManagePageNativeEventTypeDeleteCossCertSuc);
            NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, map);
        } else {

            DialogUtil.showShortToast(context, result.getErrMsg());
        }
    }

    /**
     * Parses one certificate and sends its details together with the given state, which Flutter
     * receives under "errCode".
     */
    private void analyzeFlutterCert(HashMap<String, String> certs, String certState) {

        CertResult certResult = null;

        // A null map sends nothing, so Flutter gets no analyze event at all.
        if (certs == null) {
            return;
        }

        // Only the first non-empty value is parsed. HashMap iteration order is not defined, so
        // with several certificates the one chosen is not fixed.
        for (String info : certs.values()) {
            if (!TextUtils.isEmpty(info)) {

                certResult = SignetApi.getInstance(NativeRouter.getContext()).analyzeCert(info);
                break;
            }
        }

        // When no value was non-empty, certResult stays null and the event is still sent, built
        // from that null result.
        Map map = new HashMap();
        map.put("type", certificateManagePageNativeEventTypeAnalyzeCert);

        HashMap certMap = new HashMap();
        Map certInfoMap = MapUtil.object2Map(certResult);
        certMap.put("certInfo", certInfoMap);
        certMap.put("errCode", certState);

        map.put("data", certMap);

        NativeRouter.sendEventToFlutter(NativeRouter.kNativeManageCertificatePageEvent, map);

    }

}
