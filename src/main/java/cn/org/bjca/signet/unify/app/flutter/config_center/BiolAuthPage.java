/*
 * Bridges a Flutter settings screen to two biometric SDKs so it can read and toggle fingerprint
 * sign-in. A single listener on the Flutter biometric page channel dispatches on the incoming
 * "type". Types 0 and 2 go through a CossApi rebuilt from the event's serviceInfo and userInfo,
 * and types 1 and 3 go through the shared SignetApi. Reads answer at once with type 0; writes
 * answer with type 1 only when the SDK callback reports success, and otherwise show a tips dialog.
 * initBiolAuthFlutter must run before Flutter sends events, which ConfigCenterPage's constructor
 * arranges.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.app.Activity;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.SetFingerOperType;
import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.enums.BioType;
import cn.org.bjca.signet.coss.enums.CossSetFingerType;
import cn.org.bjca.signet.coss.interfaces.CossSetFingerCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.callback.SetFingerResultCallBack;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class BiolAuthPage {
    /**
     * Lazily created singleton; the one instance owns the listener and the cached COSS state
     * below.
     */
    private static BiolAuthPage instance;
    /**
     * Non-null once the listener is registered, and it stops a second listener from being added
     * when init runs again.
     */
    private ListenerRemover remover;
    /**
     * Obtained once with whatever activity NativeRouter holds when the singleton is built, then
     * reused by both Signet cases.
     */
    private final SignetApi signetApi = SignetApi.getInstance(NativeRouter.getContext());
    /**
     * Overwritten on every COSS event, so these five fields hold the values of the latest COSS get
     * or set request; only that request's case reads them.
     */
    private CossApi cossApi;
    private String appid;
    private String baseUrl;
    private HashMap serviceInfo;
    private HashMap userInfo;
    /**
     * Outgoing types sent on the native biometric channel; they share numbers with the incoming
     * types below but travel on a different channel.
     */
    public static final int biolAuthPageNativeEventTypeGetState = 0;
    public static final int biolAuthPageNativeEventTypeSetState = 1;
    /**
     * Incoming types from Flutter: even values use COSS and odd values use Signet, while 0 and 1
     * read and 2 and 3 write.
     */
    public static final int biolAuthPageEventTypeGetCossState = 0;
    public static final int biolAuthPageEventTypeGetSignetState = 1;
    public static final int biolAuthPageEventTypeSetCossState = 2;
    public static final int biolAuthPageEventTypeSetSignetState = 3;

    private BiolAuthPage() {
    }

    public static BiolAuthPage getInstance(){
        if(instance == null){
            instance = new BiolAuthPage();
        }

        return instance;
    }

    /**
     * Calling this again does nothing once the listener exists.
     */
    public void initBiolAuthFlutter(){
        addFlutterEventListener();
    }

    private void addFlutterEventListener(){
        if(null == remover){
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterBiolAuthPageEvent, (name, arguments) -> {
                Activity activity = NativeRouter.getContext();
                // Read for every event but used only by the two set cases, where it picks enable
                // or disable and is echoed back on success.
                Boolean switchState = (Boolean) arguments.get("switchState");
                int type = (int) arguments.get("type");
                switch(type){
                    case biolAuthPageEventTypeGetCossState:{
                        serviceInfo = (HashMap) arguments.get("serviceInfo");
                        appid = (String) serviceInfo.get("serviceId");
                        baseUrl = (String) serviceInfo.get("baseUrl");
                        userInfo = (HashMap) arguments.get("userInfo");
                        String userId = (String) userInfo.get("msspID");
                        // The COSS client depends on the service id and base URL of this event, so
                        // it is fetched per request rather than once.
                        cossApi = CossApi.getInstance(activity, appid, baseUrl);
                        // Queries fingerprint status synchronously and replies immediately, e.g. a
                        // status of true becomes {type: 0, data: {switchState: true}}.
                        boolean currentState = cossApi.getBioIDStatus(activity, userId, BioType.FINGER).isBioStatus();
                        sendEventToFlutter(biolAuthPageNativeEventTypeGetState, currentState);
                        break;
                    }
                    case biolAuthPageEventTypeGetSignetState:{
                        // The Signet cases take the user id from the top-level "msspId" key,
                        // whereas the COSS cases read "msspID" inside userInfo.
                        String userId = (String) arguments.get("msspId");
                        boolean currentState = signetApi.getBioIDStatus(activity, userId).isBioStatus();
                        sendEventToFlutter(biolAuthPageNativeEventTypeGetState, currentState);
                        break;
                    }
                    case biolAuthPageEventTypeSetCossState:{
                        serviceInfo = (HashMap) arguments.get("serviceInfo");
                        appid = (String) serviceInfo.get("serviceId");
                        baseUrl = (String) serviceInfo.get("baseUrl");
                        userInfo = (HashMap) arguments.get("userInfo");
                        String userId = (String) userInfo.get("msspID");
                        cossApi = CossApi.getInstance(activity, appid, baseUrl);
                        // switchState true asks COSS to enable fingerprint; false asks it to
                        // disable.
                        CossSetFingerType operType = switchState ? CossSetFingerType.ENABLE_FINGER : CossSetFingerType.DISABLE_FINGER;
                        String pin = (String) arguments.get("pin");
                        cossApi.setFingerStatus(activity, userId, pin, operType, new CossSetFingerCallBack() {
                            @Override
                            public void onSetFinger(CossResultBase cossResultBase) {
                                // Only this error code counts as success, and the toggle state is
                                // then confirmed to Flutter with type 1; on any other code Flutter
                                // receives no reply.
                                if ("0x00000000".equals(cossResultBase.getErrCode())) {
                                    sendEventToFlutter(biolAuthPageNativeEventTypeSetState, switchState);
                                } else if("89004042".equals(cossResultBase.getErrCode())){
                                    // For this one code a fixed message is shown instead of the
                                    // SDK's errMsg.
                                    DialogUtil.showTipsDialog(activity, "证书已过期，操作失败。");
                                }else {
                                    DialogUtil.showTipsDialog(activity, cossResultBase.getErrMsg());
                                }
                            }
                        });
                        break;
                    }
                    case biolAuthPageEventTypeSetSignetState:{
                        String userId = (String) arguments.get("msspId");
                        String pin = (String) arguments.get("pin");
                        // Same mapping as the COSS case, but using the Signet SDK's enum.
                        SetFingerOperType operType = switchState ? SetFingerOperType.ENABLE_FINGER : SetFingerOperType.DISABLE_FINGER;
                        signetApi.setFingerStatus(activity, userId, pin, operType, new SetFingerResultCallBack() {
                            @Override
                            public void onSetFingerResult(SignetBaseResult signetBaseResult) {
                                if ("0x00000000".equals(signetBaseResult.getErrCode())) {
                                    sendEventToFlutter(biolAuthPageNativeEventTypeSetState, switchState);
                                } else {
                                    DialogUtil.showTipsDialog(activity, signetBaseResult.getErrMsg());
                                }
                            }
                        });
                        break;
                    }
                }
            });
        }
    }

    /**
     * Wraps the value as data.switchState, so get and set replies share one shape, {type, data:
     * {switchState}}.
     */
    private void sendEventToFlutter(int type, Object data){
        Map<Object, Object> eventDataMap = new HashMap<>();
        Map<Object, Object> dataMap = new HashMap<>();
        dataMap.put("switchState", data);

        eventDataMap.put("type", type);
        eventDataMap.put("data", dataMap);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeBiolAuthPageEvent, eventDataMap);
    }
}
