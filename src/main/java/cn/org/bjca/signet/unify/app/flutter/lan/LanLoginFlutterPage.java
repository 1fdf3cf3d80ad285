/*
 * Connects the Flutter LAN login screen to native certificate services. The single shared instance
 * registers a FlutterBoost listener on the LAN login channel when it is built. Each incoming event
 * carries an integer "type", and the switch routes it to QR scanning, certificate download,
 * user-list loading, registration or a root-page reload. Replies go back on the native LAN login
 * channel as maps with a "type" and a "data" entry. Certificate login runs loginCoss and then
 * sign. The two share a per-service, per-user "CERT_STATE" entry in app storage: sign writes it,
 * and loginCoss reads it on the next attempt.
 */
package cn.org.bjca.signet.unify.app.flutter.lan;

import android.app.Activity;
import android.text.TextUtils;

import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.CertResultPage;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.flutter.RootPage;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.CossUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.MapUtil;
import cn.org.bjca.signet.unify.app.utils.StringUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.bean.UserBean;
import cn.org.bjca.unifysdk.bean.UserListResult;
import cn.org.bjca.unifysdk.coss.CossApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanLoginFlutterPage {
    /**
     * Built lazily by getInstance. Building it registers the Flutter listener, so the listener
     * exists only after the first getInstance call.
     */
    private static LanLoginFlutterPage instance;

    /**
     * Inbound event codes that Flutter sends in the "type" argument. They are constant variables,
     * which is why the listener's switch can use them as case labels, and they must match the
     * numbers the Flutter side sends.
     */
    private final int lanLoginPageEventTypeLockService = 0;
    private final int lanLoginPageEventTypeByCertificate = 1;
    private final int lanLoginPageEventTypeByPassword = 2;
    private final int lanLoginPageEventTypeSelectCertificates = 3;
    private final int lanLoginPageEventTypeRegisterByPIN = 4;
    private final int lanLoginPageEventTypeIntoWanMode = 5;
    private final int lanLoginPageEventTypeLoginSucByPIN = 6;
    private final int lanLoginPageEventTypeGetUserList = 7;
    private final int lanLoginPageEventTypeDownloadCossCertificate = 8;

    /**
     * Outbound codes for the native LAN login channel. They are static because the static
     * getUserListToFlutter needs the first one.
     */
    public static final int lanLoginPageNativeEventTypeGetUserList = 1;
    public static final int lanLoginPageNativeEventTypeLoginSucByCertificate = 2;

    /**
     * Outbound code for scan results, sent on the same channel as the two public codes above, so
     * 0, 1 and 2 must stay distinct.
     */
    private final int lanLoginPageNativeEventTypeCossScanQRResult = 0;

    /**
     * Handle returned by registration. While it is non-null the listener counts as registered, and
     * addFlutterEventListener will not add a second one.
     */
    private ListenerRemover LanLoginPageRemover;

    public static LanLoginFlutterPage getInstance() {
        if (instance == null) {
            instance = new LanLoginFlutterPage();
        }
        return instance;
    }

    private LanLoginFlutterPage() {
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        // Guard so that only one listener is ever added for this channel.
        if (LanLoginPageRemover == null) {
            LanLoginPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterLanLoginPageEvent, (name, arguments) -> {
                LoggerUtil.LogE("LanLoginFlutterPage", "Native收到flutter的事件===LanLoginFlutterPage==：" + arguments.toString());
                // The value is cast to Integer and unboxed, so an event without "type" throws a
                // NullPointerException before any branch runs.
                int type = (Integer) arguments.get("type");
                switch (type) {
                    case lanLoginPageEventTypeLockService:
                        // The parsed scan result is passed to sendScanResultToFlutter, which tags
                        // it with outbound type 0.
                        CossUtil.scanParserCossReqCertCode(NativeRouter.getContext(), this::sendScanResultToFlutter);
                        break;
                    case lanLoginPageEventTypeByCertificate:
                        // This payload must hold "userInfo" and "serviceInfo" maps, and loginCoss
                        // reads both.
                        Map<String, Object> data = (Map<String, Object>) arguments.get("data");
                        loginCoss(data);
                        break;
                    case lanLoginPageEventTypeByPassword:
                        break;
                    case lanLoginPageEventTypeRegisterByPIN:
                        NativeRouter.open(NativeRouter.STUDENT_REGISTER_PAGE);
                        break;
                    case lanLoginPageEventTypeIntoWanMode:
                        RootPage.getInstance().reloadRootPage();
                        break;
                    case lanLoginPageEventTypeSelectCertificates:
                        break;
                    case lanLoginPageEventTypeDownloadCossCertificate:
                        // Both the whole argument map and its "serviceInfo" entry are passed in.
                        // Success and failure both open the certificate result page with a false
                        // first argument. A cancel does nothing, so Flutter receives no event for
                        // it.
                        CossReqCert.startReqCert(arguments, arguments.get("serviceInfo"), new LanReqCertCallBack() {
                            @Override
                            public void onSuccess(String errCode, String errMsg, Map autoLoginParams) {
                                CertResultPage.getInstance().initCertResultSuccess(false, errCode, errMsg, autoLoginParams);
                            }

                            @Override
                            public void onFail(String errCode, String errMsg) {
                                CertResultPage.getInstance().initCertResultFail(false, errCode, errMsg);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case lanLoginPageEventTypeGetUserList:
                        // "serviceInfo" must be a HashMap holding "serviceId" and "baseUrl". An
                        // empty msspId is passed, so the reply will not contain an "msspId" key.
                        String serviceCode = (String) ((HashMap) arguments.get("serviceInfo")).get("serviceId");
                        String baseService = (String) ((HashMap) arguments.get("serviceInfo")).get("baseUrl");
                        getUserListToFlutter(serviceCode, baseService,"");
                        break;
                    case lanLoginPageEventTypeLoginSucByPIN:
                        break;
                    default:
                        break;
                }
            });
        }

    }

    /**
     * Wraps a scan result under "data" with type 0 and sends it on the LAN login channel.
     */
    private void sendScanResultToFlutter(Map scanResult) {
        Map<Object, Object> argument = new HashMap<>();
        argument.put("data", scanResult);
        argument.put("type", lanLoginPageNativeEventTypeCossScanQRResult);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeLanLoginPageEvent, argument);
    }

    /**
     * Calls getUserList directly and uses its result within this same call. Only errCode
     * "0x00000000" counts as success: each UserBean is converted to a map and sent as "userList",
     * with "msspId" added only when it is non-empty. For example, with msspId "" the data holds
     * only userList. Any other code shows the error message in a tips dialog and sends nothing to
     * Flutter.
     */
    public static void getUserListToFlutter(String serviceCode, String baseService, String msspId) {
        Map<Object, Object> argument = new HashMap<>();
        argument.put("type", lanLoginPageNativeEventTypeGetUserList);
        Map<String, Object> data = new HashMap<>();
        List userList2Map = new ArrayList();
        Activity context = NativeRouter.getContext();
        UserListResult userListResult = CossApi.getInstance(context, serviceCode, baseService).getUserList(context);
        if ("0x00000000".equals(userListResult.getErrCode())) {
            for (UserBean userBean : userListResult.getUserList()) {
                userList2Map.add(MapUtil.object2Map(userBean));
            }
            data.put("userList", userList2Map);
            if (!StringUtil.isEmpty(msspId)){
                data.put("msspId", msspId);
            }
            argument.put("data", data);
            NativeRouter.sendEventToFlutter(NativeRouter.kNativeLanLoginPageEvent, argument);
        } else {
            DialogUtil.showTipsDialog(context, userListResult.getErrMsg());
        }
    }

    /**
     * Reads the account id from userInfo "msspID" and the service id and base URL from
     * serviceInfo. It then either checks the certificate state first or signs straight away.
     */
    private void loginCoss(Map arguments) {
        HashMap userBean = (HashMap) arguments.get("userInfo");
        HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
        String userId = (String) userBean.get("msspID");
        String cosSid = (String) serviceInfo.get("serviceId");
        String baseService = (String) serviceInfo.get("baseUrl");
        Activity context = NativeRouter.getContext();
        // TextUtils.isEmpty treats null and "" the same, so a missing account id also ends here
        // with a toast.
        if (TextUtils.isEmpty(userId)) {
            DialogUtil.showShortToast(context, "请先选择要登录的账号");
            return;
        }
        CossApi api = CossApi.getInstance(context, cosSid, baseService);
        // The key joins service and user with no separator; for example, service "S1" and user
        // "U1" give "CERT_STATE" + "S1U1". The state query runs only when the stored value equals
        // the code that sign stores for the same error code. Any other stored value goes straight
        // to sign.
        if (AppShareUtil.getInfo(NativeRouter.getContext(), "CERT_STATE" + cosSid + userId).equals("89003038")) {
            api.certProcessCenter(context, userId, "", (base) -> {
                // A failed query shows its error message. A successful query that still reports
                // the same code shows a tip and stops. Any other state proceeds to sign.
                if ("0x00000000".equals(base.getErrCode())) {
                    if ("89003038".equals(base.getCertState())) {
                        DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
                        return;
                    } else {
                        sign(api, userId, userBean, cosSid);
                        return;
                    }
                }
                DialogUtil.showTipsDialog(context, base.getErrMsg());
            });
        } else {
            sign(api, userId, userBean, cosSid);
        }
    }


    /**
     * Signs a challenge for the user and branches on the result code. On success it puts
     * "accessToken" into the caller's userMap and sends that map plus the PIN to Flutter as type
     * 2. Each error code it handles is saved under the CERT_STATE key.
     */
    public void sign(final CossApi api, final String userId, HashMap userMap, final String cosSid) {
        Activity context = NativeRouter.getContext();
        api.challengeSign(context, userId, "", true, (signDataResult) -> {
            if (signDataResult.getErrCode().equals("0x00000000")) {
                // A non-empty certificate state on success triggers the update flow, and the login
                // event is sent only from that flow's result callback. An empty state clears the
                // stored entry to "" and sends the event at once.
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    AppShareUtil.setInfo(context, "CERT_STATE" + cosSid + userId, "0x82400001");
                    UpdateCertUtils.updateCert(context, api, cosSid, userId, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。",
                            new UpdateCertUtils.CertResultCallback() {

                                @Override
                                public void onResult(String result) {
                                    Map argument = new HashMap();
                                    // The token is read from the core database under the user id,
                                    // service id and the "_TOKEN" key, after the update flow has
                                    // reported.
                                    String cossToken = CoreDataBaseDao.getDaoInstance(context).getInfo(userId, cosSid, "_TOKEN");
                                    userMap.put("accessToken", cossToken);
                                    argument.put("userInfo", userMap);
                                    argument.put("pin", signDataResult.getPin());
                                    Map<Object, Object> eventMap = new HashMap<>();
                                    eventMap.put("type", lanLoginPageNativeEventTypeLoginSucByCertificate);
                                    eventMap.put("data", argument);
                                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeLanLoginPageEvent, eventMap);
                                }
                            }, null);
                } else {

                    AppShareUtil.setInfo(context, "CERT_STATE" + cosSid + userId, "");
                    Map argument = new HashMap();
                    String cossToken = CoreDataBaseDao.getDaoInstance(context).getInfo(userId, cosSid, "_TOKEN");
                    userMap.put("accessToken", cossToken);
                    argument.put("userInfo", userMap);
                    argument.put("pin", signDataResult.getPin());
                    Map<Object, Object> eventMap = new HashMap<>();
                    eventMap.put("type", lanLoginPageNativeEventTypeLoginSucByCertificate);
                    eventMap.put("data", argument);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeLanLoginPageEvent, eventMap);
                }

            } else if (signDataResult.getErrCode().equals("89004042")) {
                // Saving the code lets the next loginCoss see it. Only "89003038" changes
                // loginCoss's path, so the other saved codes still lead straight to sign.
                AppShareUtil.setInfo(context, "CERT_STATE" + cosSid + userId, signDataResult.getErrCode());
                UpdateCertUtils.updateCert(context, api, cosSid, userId, signDataResult.getPin(), "签名失败，当前证书已过期。", null, null);
            } else if (signDataResult.getErrCode().equals("89004041")) {
                AppShareUtil.setInfo(context, "CERT_STATE" + cosSid + userId, signDataResult.getErrCode());
                // Passes null, so nothing here receives this flow's outcome.
                UpdateCertUtils.expireCannotUpdateToDownCert(context, null);
            } else if (signDataResult.getErrCode().equals("89003038")) {
                AppShareUtil.setInfo(context, "CERT_STATE" + cosSid + userId, signDataResult.getErrCode());
                DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
            } else if ("0x11000001".equals(signDataResult.getErrCode())) {
                // cancelled by the user: nothing to show
            } else {
                // Any unhandled error code shows its message in a long toast.
                DialogUtil.showLongToast(context, signDataResult.getErrMsg());
            }
        });
    }
}
