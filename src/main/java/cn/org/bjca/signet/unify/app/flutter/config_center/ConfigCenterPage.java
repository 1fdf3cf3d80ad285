/*
 * Routes taps on the Flutter configuration center to native screens. Creating the singleton first
 * registers the listeners of the four sub-pages (biometric, device, password and service), so
 * those pages can already receive events when opened from here. initConfigCenterFlutter then adds
 * this page's own listener. Each incoming "type" either opens a Flutter route through NativeRouter
 * or, for auto-sign, starts a native activity.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.content.Intent;

import cn.org.bjca.signet.unify.app.activity.AutoSignManageActivity;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;

public class ConfigCenterPage {
    private static ConfigCenterPage instance;
    private ListenerRemover listenerRemover;
    public static final int configCenterEventTypeService = 0;
    public static final int configCenterEventTypeBiology = 1;
    public static final int configCenterEventTypeDevice = 2;
    public static final int configCenterEventTypeAutoSign = 3;
    public static final int configCenterEventTypePassword = 4;

    /**
     * Runs once, inside the first getInstance call, so every sub-page listener exists before this
     * page's own listener is added.
     */
    private ConfigCenterPage() {
        BiolAuthPage.getInstance().initBiolAuthFlutter();
        DeviceManagePage.getInstance().initDeviceManageFlutter();
        RememberPasswordPage.getInstance().initRememberPasswordFlutter();
        ServiceConfigPage.getInstance().initServiceConfigFlutter();
    }

    public static ConfigCenterPage getInstance(){
        if(instance == null){
            instance = new ConfigCenterPage();
        }

        return instance;
    }

    public void initConfigCenterFlutter(){
        addFlutterEventListener();
    }

    private void addFlutterEventListener(){
        // Registers only once; later init calls find the stored remover and skip.
        if(listenerRemover == null){
            listenerRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterConfigCenterPageEvent, (key, arguments) -> {
                int type = (int) arguments.get("type");
                // A type value that matches no case is ignored.
                switch(type){
                    case configCenterEventTypeService:{
                        NativeRouter.open(NativeRouter.SERVICE_CONFIG_PAGE);
                        break;
                    }
                    case configCenterEventTypeBiology:{
                        NativeRouter.open(NativeRouter.BIOL_AUTH_PAGE);
                        break;
                    }
                    case configCenterEventTypeDevice:{
                        NativeRouter.open(NativeRouter.DEVICE_MANAGE_PAGE);
                        break;
                    }
                    // Auto-sign is the only case that starts a native activity; it copies service
                    // fields (base URL, service id, version, auto-sign expiry), LAN user fields
                    // (access token, msspID) and the pin into intent extras under the names shown.
                    case configCenterEventTypeAutoSign:{
                        Intent intent = new Intent(NativeRouter.getContext(), AutoSignManageActivity.class);
                        HashMap serviceInfo = (HashMap) arguments.get("serviceInfo");
                        HashMap lanUserInfo = (HashMap) arguments.get("lanUserInfo");
                        intent.putExtra("baseUrl", (String) serviceInfo.get("baseUrl"));
                        intent.putExtra("serviceId", (String) serviceInfo.get("serviceId"));
                        intent.putExtra("version", (String) serviceInfo.get("version"));
                        intent.putExtra("autoSignExpire", (String) serviceInfo.get("autoSignExpire"));
                        intent.putExtra("accessToken", (String) lanUserInfo.get("accessToken"));
                        intent.putExtra("msspID", (String) lanUserInfo.get("msspID"));
                        intent.putExtra("pin", (String) arguments.get("pin"));
                        NativeRouter.getContext().startActivity(intent);
                        break;
                    }
                    case configCenterEventTypePassword:{
                        NativeRouter.open(NativeRouter.REMEMBER_PASSWORD_PAGE);
                        break;
                    }
                }
            });
        }
    }
}
