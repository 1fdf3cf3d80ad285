/*
 * Lets a Flutter device-management screen list and delete the devices bound to a Signet user. One
 * listener on the Flutter device page channel reads the user id, device id and type from each
 * event, then runs the matching SignetCoreApi callback. A success result is pushed back on the
 * native device channel with the same type number, and any other result shows a tips dialog. The
 * pushed data is sent as is, without the inner map the other config pages wrap around it.
 */
package cn.org.bjca.signet.unify.app.flutter.config_center;

import android.app.Activity;

import cn.org.bjca.signet.component.core.activity.SignetCoreApi;
import cn.org.bjca.signet.component.core.bean.results.DeviceListResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.DeleteDeviceCallBack;
import cn.org.bjca.signet.component.core.callback.GetDeviceListCallBack;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.MapUtil;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class DeviceManagePage {
    private static DeviceManagePage instance;
    private ListenerRemover remover;
    /**
     * Outgoing and incoming type numbers match one to one: 0 lists devices and 1 deletes one.
     */
    public static final int deviceManagePageNativeEventTypeGetDeviceList = 0;
    public static final int deviceManagePageNativeEventTypeDeleteDevice = 1;
    public static final int deviceManagePageEventTypeGetDeviceList = 0;
    public static final int deviceManagePageEventTypeDeleteDevice = 1;

    private DeviceManagePage() {

    }

    public static DeviceManagePage getInstance(){
        if(instance == null){
            instance = new DeviceManagePage();
        }

        return instance;
    }

    public void initDeviceManageFlutter(){
        addFlutterEventListener();
    }

    private void addFlutterEventListener(){
        if(remover == null){
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterDeviceManagePageEvent, (key, arguments) -> {
                // Read for every event, but only the delete case uses it.
                String id = (String) arguments.get("deviceId");
                String signetId = (String) arguments.get("msspId");
                Activity context = NativeRouter.getContext();
                int type = (int) arguments.get("type");
                switch(type){
                    case deviceManagePageEventTypeGetDeviceList:{
                        // useCoreFunc receives a callback object built with the activity and user
                        // id, and the result arrives in onGetDeviceListResult.
                        SignetCoreApi.useCoreFunc(new GetDeviceListCallBack(context, signetId) {
                            @Override
                            public void onGetDeviceListResult(DeviceListResult deviceListResult) {
                                if ("0x00000000".equals(deviceListResult.getErrCode())) {
                                    // The whole result bean is turned into a map by
                                    // MapUtil.object2Map so it can cross the channel.
                                    Map result = MapUtil.object2Map(deviceListResult);
                                    sendEventToFlutter(deviceManagePageNativeEventTypeGetDeviceList, result);
                                } else {
                                    DialogUtil.showTipsDialog(context, deviceListResult.getErrMsg());
                                }
                            }
                        });
                        break;
                    }
                    case deviceManagePageEventTypeDeleteDevice:{
                        SignetCoreApi.useCoreFunc(new DeleteDeviceCallBack(context, signetId, id) {
                            @Override
                            public void onDelDeviceResult(SignetBaseResult signetBaseResult) {
                                if ("0x00000000".equals(signetBaseResult.getErrCode())) {
                                    // Delete success carries an empty string as data; Flutter
                                    // learns which action finished from the type alone.
                                    sendEventToFlutter(deviceManagePageNativeEventTypeDeleteDevice, "");
                                } else {
                                    DialogUtil.showTipsDialog(context, signetBaseResult.getErrMsg());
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
     * Sends {type, data} with data as given, e.g. {type: 1, data: ""} after a delete.
     */
    private void sendEventToFlutter(int type, Object data){
        Map<Object, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("data", data);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeDeviceManagePageEvent, map);
    }
}
