/*
 * Fetches the user's PIN through a challenge signature when a Flutter remember-password switch is
 * turned on, and returns it to Flutter. The listener dispatches on "type". Type 0 runs the
 * challenge through a CossApi rebuilt from the event's serviceInfo and userInfo, and type 1 runs
 * it through the shared SignetApi with a top-level msspId. Either path replies on the native
 * password channel with type 0 and data.pin when the result code is the success code, and shows a
 * tips dialog otherwise.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.app.Activity;

import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.coss.callback.SignDataCallBack;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.SignDataResult;
import cn.org.bjca.unifysdk.signet.callback.SignDataResultCallBack;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class RememberPasswordPage {
    private static RememberPasswordPage instance;
    private ListenerRemover remover;
    /**
     * Obtained once from the activity present when the singleton is first built.
     */
    private final SignetApi signetApi = SignetApi.getInstance(NativeRouter.getContext());
    /**
     * Overwritten by each type 0 event; only that case reads these fields.
     */
    private CossApi cossApi;
    private String appid;
    private String baseUrl;
    private HashMap serviceInfo;
    private HashMap userInfo;
    /**
     * Incoming types; the single outgoing type, 0, reuses the number 0 on the other channel.
     */
    public static final int rememberPasswordPageEventTypeLanSwitchOpen = 0;
    public static final int rememberPasswordPageEventTypeWanSwitchOpen = 1;
    public static final int rememberPINPageNativeEventTypeBackPin = 0;

    private RememberPasswordPage() {
    }

    public static RememberPasswordPage getInstance(){
        if(instance == null){
            instance = new RememberPasswordPage();
        }

        return instance;
    }

    public void initRememberPasswordFlutter() {
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        if(null == remover){
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterRememberPasswordPageEvent, (key, arguments) -> {
                Activity activity = NativeRouter.getContext();
                int type = (int) arguments.get("type");
                switch(type){
                    case rememberPasswordPageEventTypeLanSwitchOpen:{
                        serviceInfo = (HashMap) arguments.get("serviceInfo");
                        appid = (String) serviceInfo.get("serviceId");
                        baseUrl = (String) serviceInfo.get("baseUrl");

                        userInfo = (HashMap) arguments.get("userInfo");
                        String userId = (String) userInfo.get("msspID");

                        // The COSS client is keyed by the service id and base URL from this event,
                        // so it is fetched per request.
                        cossApi = CossApi.getInstance(activity, appid, baseUrl);


                        // Both cases pass the same empty-string and true arguments; the PIN comes
                        // back in the result, not from the event.
                        cossApi.challengeSign(activity, userId, "", true, new SignDataCallBack() {
                            @Override
                            public void onSignData(cn.org.bjca.unifysdk.coss.bean.SignDataResult signDataResult) {
                                if ("0x00000000".equals(signDataResult.getErrCode())) {
                                    // On a non-success code nothing is sent to Flutter, so the
                                    // switch gets no reply.
                                    sendEventToFlutter(rememberPINPageNativeEventTypeBackPin, signDataResult.getPin());
                                } else {
                                    DialogUtil.showTipsDialog(activity, signDataResult.getErrMsg());
                                }
                            }
                        });
                        break;
                    }
                    case rememberPasswordPageEventTypeWanSwitchOpen:{
                        // The Signet case takes the id from top-level "msspId", while the COSS
                        // case reads "msspID" inside userInfo.
                        String userId = (String) arguments.get("msspId");

                        signetApi.challengeSign(activity, userId, "", true, new SignDataResultCallBack() {
                            @Override
                            public void onSignResult(SignDataResult signDataResult) {
                                if ("0x00000000".equals(signDataResult.getErrCode())) {
                                    sendEventToFlutter(rememberPINPageNativeEventTypeBackPin, signDataResult.getPin());
                                } else {
                                    DialogUtil.showTipsDialog(activity, signDataResult.getErrMsg());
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
     * Wraps the PIN as data.pin, producing {type: 0, data: {pin: <value>}}.
     */
    private void sendEventToFlutter(int type, Object pin){
        Map<Object, Object> eventDataMap = new HashMap<>();
        Map<Object, Object> dataMap = new HashMap<>();
        dataMap.put("pin", pin);

        eventDataMap.put("type", type);
        eventDataMap.put("data", dataMap);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeRememberPasswordPageEvent, eventDataMap);
    }
}
