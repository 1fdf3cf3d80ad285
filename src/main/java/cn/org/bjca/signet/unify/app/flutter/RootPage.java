/*
 * Native counterpart of the Flutter root page: a lazily created singleton whose constructor
 * registers a listener on kFlutterRootPageEvent and creates the WAN login, LAN login and main tab
 * bar singletons. Each incoming event carries an int "type": 1 reloads the root page, 2 fetches
 * the SM2 signing cert through CossApi, 3 fetches all certs through SignetApi, and 0 with modeType
 * 4 stores student and service info and starts StudentActivity. Replies go back on
 * kNativeRootPageEvent as {"type","data"} maps, whose codes are numbered separately from the
 * incoming ones. closeFlutter detaches the listener.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.results.GetCertResult;
import cn.org.bjca.signet.component.core.enums.CertType;
import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.activity.StudentActivity;
import cn.org.bjca.signet.unify.app.flutter.lan.LanLoginFlutterPage;
import cn.org.bjca.signet.unify.app.flutter.wan.WanLoginFlutterPage;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class RootPage extends MyFlutterBoostActivity {

    /**
     * 跳转页面的时间间隔
     */
    public static final int DELAY = 1000;
    /**
     * Kept apart from NativeRouter's own timestamp, so openRootFlutter is throttled twice: here
     * with a strict greater-than, then again inside NativeRouter.open.
     */
    private static long lastClickTime = 0;
    private static RootPage instance = null;
    /**
     * Status value for an active WAN user, exposed for other classes.
     */
    public static final int wanUserStatusActive = 1;
    private final int wanUserStatusInactive = 2;
    /**
     * Used both as an incoming case (account info from Flutter) and as the outgoing type that
     * reloadRootPage sends.
     */
    private final int rootEventTypeSendAccountInfo = 0;

    /**
     * Outgoing type for student logout. It shares the number 1 with the incoming update code, but
     * it travels on the native channel, so the two do not collide.
     */
    public static final int rootPageNativeEventTypeLanLoginOut = 1;

    /**
     * Incoming codes read from events on kFlutterRootPageEvent.
     */
    private final int rootPageEventTypeUpdateRootPage = 1;
    private final int rootPageEventTypeGetCossCert = 2;
    private final int rootPageEventTypeGetSignetCert = 3;

    /**
     * Outgoing codes sent on kNativeRootPageEvent. Update is 0 here, while the cert codes 2 and 3
     * match their incoming counterparts.
     */
    private final int rootPageNativeEventTypeUpdateRootPage = 0;
    private final int rootPageNativeEventEventTypeGetCossCert = 2;
    private final int rootPageNativeEventTypeGetSignetCert = 3;

    /**
     * Non-null once the listener is registered. addFlutterEventListener checks it so the listener
     * is not registered twice.
     */
    private ListenerRemover rootPageRemover;

    /**
     * The first call runs the private constructor, which registers the listener and creates the
     * other page singletons. Later calls return the same object.
     */
    public static RootPage getInstance() {
        if (instance == null) {
            instance = new RootPage();
        }
        return instance;
    }

    private RootPage() {
        super();
        addFlutterEventListener();
        WanLoginFlutterPage.getInstance();
        LanLoginFlutterPage.getInstance();
        MainTabbarPage.getInstance();
    }

    /**
     * Example: a call exactly 1000 ms after the last accepted one is skipped here because of the
     * strict greater-than, even though NativeRouter.open would let it through. At 1001 ms it
     * reaches NativeRouter.open, which applies its own 1000 ms window.
     */
    public void openRootFlutter(){
        long time = System.currentTimeMillis();// 获取当前时间
        if (time - lastClickTime > DELAY) {
            lastClickTime = time;
            NativeRouter.open(NativeRouter.ROOT_PAGE);
        }
    }

    /**
     * The current page is closed and the root reopened only when currentPage is set and is not the
     * root. The reopen can still be refused by NativeRouter's throttle. Either way, the type 0
     * event is sent and currentPage is set to the root.
     */
    public void reloadRootPage() {
        if (!TextUtils.isEmpty(NativeRouter.currentPage) && !NativeRouter.currentPage.equals(NativeRouter.ROOT_PAGE)) {
            NativeRouter.close(NativeRouter.currentPage);
            NativeRouter.open(NativeRouter.ROOT_PAGE);
        }
        Map<Object, Object> data = new HashMap<>();
        data.put("type", rootEventTypeSendAccountInfo);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, data);
        NativeRouter.setCurrentPage(NativeRouter.ROOT_PAGE);
    }

    /**
     * Each event must carry an Integer "type". Cases 2 and 3 also expect the nested maps and keys
     * read by getCossCert and getSignetCert.
     */
    public void addFlutterEventListener() {
        if (rootPageRemover == null) {
            rootPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterRootPageEvent, (name, arguments) -> {
                LoggerUtil.LogE("RootPage","Native收到flutter的事件===RootPage==：" + arguments.toString());
                int type = (int) arguments.get("type");
                switch (type) {
                    case rootPageEventTypeUpdateRootPage: {
                        reloadRootPage();
                        break;
                    }
                    case rootPageEventTypeGetCossCert: {
                        getCossCert(arguments);
                        break;
                    }
                    case rootPageEventTypeGetSignetCert: {
                        String msspId = (String) arguments.get("msspId");
                        getSignetCert(msspId);
                        break;
                    }
                    // Returns early when AndroidUtils.isNotFastClick() is false. Only modeType 4
                    // has an effect; any other value falls through to break.
                    case rootEventTypeSendAccountInfo: {
                        if (!AndroidUtils.isNotFastClick()) {
                            return;
                        }
                        int modeType = (int) arguments.get("modeType");
                        if (modeType == 4) {
                            // Student info and service info are written through AppShareUtil
                            // before StudentActivity starts, so both are stored by the time the
                            // activity is launched.
                            HashMap stuInfo = (HashMap) arguments.get("studentInfo");
                            AppShareUtil.setStudentInfo(NativeRouter.getContext(), stuInfo);
                            //将serviceInfo存入
                            HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
                            AppShareUtil.setServiceInfo(NativeRouter.getContext(), serviceInfo);
                            Intent intent = new Intent(NativeRouter.getContext(), StudentActivity.class);
                            NativeRouter.getContext().startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Runs SignetApi.getUserCert synchronously for all cert types. When the error code matches
     * "0x00000000", it maps each CertType.toString() to its cert and drops empty values, so
     * {A:"abc", B:""} becomes {"A":"abc"}. If nothing remains, it sends nothing and shows no
     * dialog. Any other code shows errMsg in a tips dialog.
     */
    private void getSignetCert(String msspId) {
        Activity activity = NativeRouter.getContext();
        GetCertResult getCertResult = SignetApi.getInstance(activity)
                .getUserCert(activity, msspId, CertType.ALL_CERT);
        if ("0x00000000".equals(getCertResult.getErrCode())) {
            HashMap<CertType, String> userCertMap = getCertResult.getUserCertMap();
            Map<String, String> certStringMap = new HashMap<>();
            for (HashMap.Entry<CertType, String> entryChild : userCertMap.entrySet()) {
                String key = entryChild.getKey().toString();
                String value = entryChild.getValue();
                if (!TextUtils.isEmpty(value)) {
                    certStringMap.put(key, value);
                }
            }
            if (certStringMap.size() == 0) {
                return;
            }
            Map<Object, Object> data = new HashMap<>();
            data.put("type", rootPageNativeEventTypeGetSignetCert);
            data.put("data", certStringMap);
            NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, data);
        } else {
            DialogUtil.showTipsDialog(activity, getCertResult.getErrMsg());
        }
    }

    /**
     * Reads serviceInfo.baseUrl and serviceId plus userInfo.msspID (capital ID), then asks CossApi
     * for the SM2 signing cert only. That CertType comes from the coss enum package, not the
     * signet one imported above. The callback replies with type 2 and {"SM2_SIGN_CERT": cert}, or
     * shows errMsg in a dialog.
     */
    private void getCossCert(Map arguments) {
        Activity activity = NativeRouter.getContext();
        HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        String serviceId = (String) serviceInfo.get("serviceId");
        HashMap userInfo = (HashMap) arguments.get("userInfo");
        String msspId = (String) userInfo.get("msspID");
        CossApi cossApi = CossApi.getInstance(activity, serviceId, baseUrl);
        cossApi.getCert(activity, msspId, cn.org.bjca.signet.coss.enums.CertType.SM2_SIGN_CERT, getCertResult -> {
            if ("0x00000000".equals(getCertResult.getErrCode())) {
                Map<Object, Object> data = new HashMap<>();
                data.put("type", rootPageNativeEventEventTypeGetCossCert);
                HashMap<cn.org.bjca.signet.coss.enums.CertType, String> userCertMap = getCertResult.getUserCertMap();
                Map<String,String> certStringMap = new HashMap<>();
                certStringMap.put("SM2_SIGN_CERT",userCertMap.get(cn.org.bjca.signet.coss.enums.CertType.SM2_SIGN_CERT));
                data.put("data", certStringMap);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, data);
            } else {
                DialogUtil.showTipsDialog(activity, getCertResult.getErrMsg());
            }
        });
    }

    /**
     * Removes the listener but leaves rootPageRemover non-null, so a later addFlutterEventListener
     * call will not register it again.
     */
    public void closeFlutter() {
        if (rootPageRemover != null) {
            rootPageRemover.remove();
        }
    }

    /**
     * Sends outgoing type 1 with no "data" entry.
     */
    public void studentLoginOut() {
        Map<Object, Object> data = new HashMap<>();
        data.put("type", rootPageNativeEventTypeLanLoginOut);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRootPageEvent, data);
    }
}
