/*
 * Switches the Signet SDK between two server environments when a Flutter service settings screen
 * asks. On type 0 the listener builds a SignetConfig for the requested env and applies it with
 * initConfig. It then stores the env name under "SERVER_ENV" through AppShareUtil and tells
 * Flutter the matching endpoint set on the common native channel. The class is package-private and
 * is reached through ConfigCenterPage's constructor.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.app.Activity;

import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.unifysdk.signet.SignetApi;
import cn.org.bjca.unifysdk.signet.bean.SignetConfig;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

class ServiceConfigPage {
    private static ServiceConfigPage instance;
    private ListenerRemover remover;
    private final SignetApi signetApi = SignetApi.getInstance(NativeRouter.getContext());
    /**
     * Type number for the reply on the shared common channel, kept apart from the small per-page
     * numbers.
     */
    private final int flutterCommonNativeEventTypeGetHApiConfigure = 10000;
    public static final int serviceConfigPageEventTypeSwitchWanServerEnv = 0;

    private ServiceConfigPage() {
    }

    public static ServiceConfigPage getInstance(){
        if(instance == null){
            instance = new ServiceConfigPage();
        }

        return instance;
    }

    public void initServiceConfigFlutter(){
        addFlutterEventListener();
    }

    private void addFlutterEventListener(){
        if(null == remover){
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterServiceConfigPageEvent, (key, arguments) -> {
                Activity activity = NativeRouter.getContext();
                int type = (int) arguments.get("type");
                switch(type){
                    case serviceConfigPageEventTypeSwitchWanServerEnv:{
                        // Only "Online" and "Dev" are matched; any other value leaves the config
                        // without app id or URL, yet it is still applied, stored and reported with
                        // an empty data map.
                        String env = (String) arguments.get("env");
                        SignetConfig config = new SignetConfig();
                        if("Online".equals(env)){
                            // 外网-生产
                            config.setAppId("YOUR_ONLINE_APP_ID");
                            config.setServUrl("https://sdk-prod.example:8443/MSSPServer/");
                        }else if("Dev".equals(env)){
                            // 外网-测试
                            config.setAppId("YOUR_DEV_APP_ID");
                            config.setServUrl("http://sdk-dev.example:8080/MSSPServer/");
                        }
                        // Reconfiguring comes before storing and notifying, so Flutter hears of
                        // the new env only after initConfig has been called.
                        signetApi.initConfig(activity,config);
                        AppShareUtil.setInfo(activity, "SERVER_ENV", env);
                        sendEventToFlutter(env);
                        break;
                    }
                }
            });
        }
    }

    /**
     * The appId and signetSdkUrl sent here repeat the values given to SignetConfig above, so both
     * places must change together; the server base URL and the cloud fields are extra settings
     * that only Flutter receives.
     */
    private void sendEventToFlutter(String env){
        Map<Object, Object> eventDataMap = new HashMap<>();
        eventDataMap.put("type", flutterCommonNativeEventTypeGetHApiConfigure);
        Map<Object, Object> dataMap = new HashMap<>();
        if("Online".equals(env)){
            dataMap.put("explain", env);
            dataMap.put("baseUrl", "https://server-prod.example:7676/ASMSServer");
            dataMap.put("appId", "YOUR_ONLINE_APP_ID");
            dataMap.put("signetSdkUrl", "https://sdk-prod.example:8443/MSSPServer/");

            dataMap.put("signetCloudUrl", "https://cloud-prod.example");
            dataMap.put("signetCloudH5Prefix", "/handCertProdApi");
        }else if("Dev".equals(env)){
            dataMap.put("explain", env);
            dataMap.put("baseUrl", "https://server-dev.example:7676/ASMSServer");
            dataMap.put("appId", "YOUR_DEV_APP_ID");
            dataMap.put("signetSdkUrl", "http://sdk-dev.example:8080/MSSPServer/");

            dataMap.put("signetCloudUrl", "https://cloud-test.example:8082");
            dataMap.put("signetCloudH5Prefix", "/handCertApi");
        }

        eventDataMap.put("data", dataMap);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, eventDataMap);
    }
}
