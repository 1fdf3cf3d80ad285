/*
 * Connects the Flutter WAN login screen to native features: QR scanning, the FAQ page, certificate
 * download, device info and one-key carrier login. Building the single shared instance registers a
 * FlutterBoost listener on the WAN login channel and also starts the FAQ page listener. Each
 * incoming event's integer "type" selects a branch. Replies go out on the native WAN login channel
 * as "type" and "data" maps. One-key login chains three asynchronous callbacks (SDK init, opening
 * the authorization screen, and the login result), and each can end in oneKeyLoginResult.
 */
package cn.org.bjca.signet.unify.app.flutter.wan;

import android.content.Context;
import android.view.View;

import cn.org.bjca.signet.unify.app.callback.LanReqCertCallBack;
import cn.org.bjca.signet.unify.app.flutter.CertResultPage;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.flutter.lan.CossReqCert;
import cn.org.bjca.signet.unify.app.protocol.OneKeyLoginSucBean;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;
import cn.org.bjca.signet.unify.app.utils.CossUtil;
import cn.org.bjca.signet.unify.app.utils.JsonUtil;
import cn.org.bjca.signet.unify.app.utils.LoggerUtil;
import cn.org.bjca.signet.unify.app.utils.MapUtil;
import cn.org.bjca.signet.unify.app.utils.OneKeyLoginUtils;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class WanLoginFlutterPage {
    private static WanLoginFlutterPage instance;

    /**
     * Inbound codes. Numbers with no case here, such as 0 to 2 or 11, fall through to default and
     * are ignored.
     */
    private final int wanLoginPageEventTypeEntranceQRCode = 3;
    private final int wanLoginPageEventTypeEntranceFAQ = 4;
    private final int wanLoginPageEventTypeDownloadCertificate = 9;
    private final int wanLoginPageEventTypeGetDeviceInfo = 10;
    private final int wanLoginPageEventTypeOneKeyLogin = 12;

    /**
     * Outbound codes for the native WAN login channel.
     */
    private final int wanLoginPageNativeEventTypeScanQRResult = 0;
    private final int wanLoginPageNativeEventTypeLoginWithDeviceInfo = 1;
    private final int wanLoginPageNativeEventTypDownloadCossCertificateFailed = 2;
    private final int wanLoginPageNativeEventTypeOneKeyLogin = 3;
    private final int wanLoginPageNativeEventTypeSwitchSmsCodeLogin = 4;

    private final int STATE_STORAGE_PERMISSION = 1;

    private ListenerRemover wanLoginPageRemover;

    public static WanLoginFlutterPage getInstance() {
        if (instance == null) {
            instance = new WanLoginFlutterPage();
        }
        return instance;
    }

    private WanLoginFlutterPage() {
        addFlutterEventListener();
        FAQFlutterPage.getInstance().initFAQFlutter();
    }

    /**
     * Public but guarded, so calling it again after construction adds no second listener.
     */
    public void addFlutterEventListener() {
        if (wanLoginPageRemover == null) {
            wanLoginPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterWanLoginPageEvent, (name, arguments) -> {
                LoggerUtil.LogE("WanLoginFlutterPage", "Native收到flutter的事件===WanLoginFlutterPage==：" + arguments.toString());

                int type = (Integer) arguments.get("type");
                switch (type) {
                    case wanLoginPageEventTypeEntranceQRCode:
                        CossUtil.scanParserCossReqCertCode(NativeRouter.getContext(), this::sendScanResultToFlutter);
                        break;
                    case wanLoginPageEventTypeEntranceFAQ:
                        NativeRouter.open(NativeRouter.FAQ_PAGE);
                        break;
                    case wanLoginPageEventTypeDownloadCertificate:
                        // Unlike the LAN page, a cancel here tells Flutter: type 2 is sent with
                        // errCode "0x11000001" in its data.
                        CossReqCert.startReqCert(arguments, arguments.get("serviceInfo"), new LanReqCertCallBack() {
                            @Override
                            public void onSuccess(String errCode, String errMsg, Map autoLoginParams) {
                                CertResultPage.getInstance().initCertResultSuccess(false, errCode, errMsg, autoLoginParams);
                            }

                            @Override
                            public void onCancel() {
                                Map map = new HashMap();
                                map.put("errCode", "0x11000001");
                                Map<Object, Object> eventMap = new HashMap<>();
                                eventMap.put("data", map);
                                eventMap.put("type", wanLoginPageNativeEventTypDownloadCossCertificateFailed);
                                FlutterBoost.instance().sendEventToFlutter(NativeRouter.kNativeWanLoginPageEvent, eventMap);
                            }

                            @Override
                            public void onFail(String errCode, String errMsg) {
                                CertResultPage.getInstance().initCertResultFail(false, errCode, errMsg);
                            }
                        });
                        break;
                    case wanLoginPageEventTypeGetDeviceInfo:
                        // Device info from MapUtil is sent back as the data of type 1.
                        Map<Object, Object> eventMap = new HashMap<>();
                        eventMap.put("type", wanLoginPageNativeEventTypeLoginWithDeviceInfo);
                        Map deviceInfo = MapUtil.getDeviceInfoMap(NativeRouter.getContext());
                        eventMap.put("data", deviceInfo);
                        FlutterBoost.instance().sendEventToFlutter(NativeRouter.kNativeWanLoginPageEvent, eventMap);
                        break;
                    case wanLoginPageEventTypeOneKeyLogin:
                        // Only init code 1022 moves on to the authorization screen. Any other code
                        // is sent to Flutter with the SDK's result string and no device info.
                        OneKeyLoginManager.getInstance().init(NativeRouter.getContext().getApplicationContext(), "YOUR_SHANYAN_APP_ID", new InitListener() {
                            @Override
                            public void getInitStatus(int code, String result) {
                                if (1022 == code) {
                                    // The custom view's click sends type 4 with empty data, so
                                    // Flutter can switch to SMS-code login.
                                    OneKeyLoginManager.getInstance().setAuthThemeConfig(OneKeyLoginUtils.getConfig(NativeRouter.getContext().getApplicationContext(), new ShanYanCustomInterface() {
                                        @Override
                                        public void onClick(Context context, View view) {
                                            sendEventToFlutter(wanLoginPageNativeEventTypeSwitchSmsCodeLogin, new HashMap<>());
                                        }
                                    }), null);
                                    // The progress dialog shown here is closed in the open-status
                                    // callback whatever code it gets.
                                    AndroidUtils.showProgressDialog(NativeRouter.getContext());
                                    OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
                                        @Override
                                        public void getOpenLoginAuthStatus(int code, String result) {
                                            AndroidUtils.closeProgressDialog();
                                            // Code 1000 means the screen opened, and the outcome
                                            // is left to the login listener. Other codes are sent
                                            // as a failed one-key login.
                                            if (code != 1000) {
                                                oneKeyLoginResult(code, result, null);
                                            }
                                        }
                                    }, new OneKeyLoginListener() {
                                        @Override
                                        public void getOneKeyLoginStatus(int code, String result) {
                                            // On 1000 the JSON result is parsed and its token is
                                            // sent along with device info. For example, the data
                                            // becomes code 1000, result set to the token, the
                                            // device-info entries, and operSystem "Android". Other
                                            // codes only hide the loading view, and Flutter gets
                                            // no event.
                                            if (code == 1000) {
                                                OneKeyLoginSucBean oneKeyLoginSucBean = JsonUtil.json2Object(result, OneKeyLoginSucBean.class);
                                                oneKeyLoginResult(code, oneKeyLoginSucBean.getToken(), MapUtil.getDeviceInfoMap(NativeRouter.getContext()));
                                            } else {
                                                OneKeyLoginManager.getInstance().setLoadingVisibility(false);
                                            }
                                        }
                                    });
                                } else {
                                    oneKeyLoginResult(code, result, null);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            });
        }
    }

    private void sendScanResultToFlutter(Map scanResult) {
        Map<Object, Object> argument = new HashMap<>();
        argument.put("data", scanResult);
        argument.put("type", wanLoginPageNativeEventTypeScanQRResult);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeWanLoginPageEvent, argument);
    }

    /**
     * Entries from extra are copied after "code" and "result", so matching keys in extra overwrite
     * them. "operSystem" is put last, so it always ends as "Android".
     */
    private void oneKeyLoginResult(int resultCode, String resultData, Map<Object, Object> extra) {
        Map<Object, Object> paramsMap = new HashMap<>();
        paramsMap.put("code", resultCode);
        paramsMap.put("result", resultData);
        if (extra != null) {
            paramsMap.putAll(extra);
        }
        paramsMap.put("operSystem", "Android");
        sendEventToFlutter(wanLoginPageNativeEventTypeOneKeyLogin, paramsMap);
    }

    /**
     * Wraps the data under "data" with the given type and sends it on the native WAN login
     * channel.
     */
    private void sendEventToFlutter(int type, Map<Object, Object> data) {
        Map<Object, Object> argument = new HashMap<>();
        argument.put("type", type);
        argument.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeWanLoginPageEvent, argument);
    }

}
