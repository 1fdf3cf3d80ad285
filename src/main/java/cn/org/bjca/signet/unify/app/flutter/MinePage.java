/*
 * Native side of the Flutter "mine" page. One listener on kFlutterMinePageEvent either sets a
 * handwritten seal through the signet SDK or the COSS SDK, or opens the config-centre or FAQ page
 * through NativeRouter. The constructor also initialises ConfigCenterPage and FAQFlutterPage. Only
 * a successful signet seal is reported back to Flutter, on kNativeMinePageEvent with type 0; COSS
 * outcomes are shown as toasts.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;

import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.enums.SetSignImgType;
import cn.org.bjca.signet.unify.app.flutter.config_center.ConfigCenterPage;
import cn.org.bjca.signet.unify.app.flutter.wan.FAQFlutterPage;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.unifysdk.coss.CossApi;
import cn.org.bjca.unifysdk.signet.SignetApi;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter=我的页 相关=  Native
 */
public class MinePage {

    /**
     * Created lazily by getInstance; MainTabbarPage's constructor triggers the creation.
     */
    private static MinePage instance = null;

    /**
     * Non-null once the listener is registered, which stops addFlutterEventListener from adding it
     * again.
     */
    private ListenerRemover minePageRemover;

    /**
     * Incoming type values from Flutter, usable as switch labels because they are constant
     * variables; types without a case are ignored.
     */
    private final int minePageEventTypeSetSignetSignature = 0;
    private final int minePageEventTypeSetCossSignature = 1;
    private final int minePageEventTypeConfigCenter = 2;
    private final int minePageEventTypeFAQ = 3;

    /**
     * The only outgoing type, sent after the signet seal is set.
     */
    private final int minePageNativeEventTypeSetSignetSignatureSuc = 0;

    public static MinePage getInstance() {
        if (instance == null) {
            instance = new MinePage();
        }
        return instance;
    }

    // 监听Flutter事件消息
    private MinePage() {
        addFlutterEventListener();

        // Runs once, when this singleton is first created, alongside the listener registration.
        ConfigCenterPage.getInstance().initConfigCenterFlutter();
        FAQFlutterPage.getInstance().initFAQFlutter();
    }

    /******************/
    // flutter->native 事件
    /******************/

    /**
     * 原生监听Flutter事件
     */
    private void addFlutterEventListener() {
        if (minePageRemover == null) {
            minePageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterMinePageEvent, (kFlutterMinePageEvent, arguments) -> {
                // 处理Flutter事件
                int type = (int) arguments.get("type");
                switch (type) {
                    case minePageEventTypeSetSignetSignature: {
                        // 0：签章宝，设置手写签章
                        String msspID = (String) arguments.get("msspId");
                        // The signet path reads msspId with a lower-case d directly from the
                        // event, unlike msspID inside userInfo for COSS.
                        upLoadSignetSealAction(msspID);
                        break;
                    }
                    case minePageEventTypeSetCossSignature: {
                        // 1：coss，修改或更改签章
                        upLoadCossSealAction(arguments);
                        break;
                    }
                    case minePageEventTypeConfigCenter: {
                        // 2：跳转配置中心页面
                        NativeRouter.open(NativeRouter.CONFIG_CENTER_PAGE);
                        break;
                    }
                    case minePageEventTypeFAQ: {
                        // 3：跳转FaQ页面
                        NativeRouter.open(NativeRouter.FAQ_PAGE);
                        break;
                    }
                }
            });
        }
    }

    /**
     * 签章宝设置手写签章
     *
     * @param msspId
     */
    private void upLoadSignetSealAction(String msspId) {
        Activity aty = NativeRouter.getContext();
        // Success sends type 0 with an empty data map, so Flutter learns only that the seal was
        // set; 0x11000001 is silent and other codes show a toast.
        SignetApi.getInstance(aty).setSignPic(aty, msspId, SetSignImgType.SET_HANDWRITING, (SignImageResult signImageResult) -> {
            String code = signImageResult.getErrCode();
            if ("0x00000000".equals(code)) {
                Map<Object, Object> arg = new HashMap<>();
                arg.put("type", minePageNativeEventTypeSetSignetSignatureSuc);
                Map<Object, Object> data = new HashMap<>();
                arg.put("data", data);
                NativeRouter.sendEventToFlutter(NativeRouter.kNativeMinePageEvent, arg);

            } else if (!"0x11000001".equals(code)) {
                DialogUtil.showLongToast(aty, signImageResult.getErrMsg());
            }
        });
    }

    /**
     * Coss设置手写签章
     *
     * @param arguments
     */
    private void upLoadCossSealAction(Map arguments) {
        Activity aty = NativeRouter.getContext();
        HashMap<String, Object> userInfo = (HashMap<String, Object>) arguments.get("userInfo");
        String msspID = (String) userInfo.get("msspID");
        HashMap<String, Object> serviceInfo = (HashMap<String, Object>) arguments.get("serviceInfo");
        String serviceId = (String) serviceInfo.get("serviceId");
        String baseUrl = (String) serviceInfo.get("baseUrl");
        // Kept as a String; Boolean.valueOf gives true only for "true" in any letter case, so null
        // or other text selects the plain success toast.
        String imageAuditSwitch = (String) serviceInfo.get("imageAuditSwitch");

        CossApi cossApi = CossApi.getInstance(aty, serviceId, baseUrl);
        // Fully qualified because the COSS SDK has its own SetSignImgType, distinct from the
        // signet one imported at the top.
        cossApi.setSignatureImage(aty, msspID, cn.org.bjca.signet.coss.enums.SetSignImgType.SET_HANDWRITING, signImageResult -> {
            String code = signImageResult.getErrCode();
            if ("0x00000000".equals(code)) {
                DialogUtil.showLongToast(aty, Boolean.valueOf(imageAuditSwitch) ? "签章图片上传成功，待服务端审核后生效" : "设置手写签章成功");

            } else {
                // 89004042 gets a fixed expired-certificate toast; unlike the signing paths, it
                // stores no CERT_STATE entry and starts no update.
                if ("89004042".equals(signImageResult.getErrCode())) {
                    DialogUtil.showLongToast(aty, "证书已过期，操作失败。");
                } else if (!"0x11000001".equals(signImageResult.getErrCode())) {
                    DialogUtil.showLongToast(aty, signImageResult.getErrMsg());
                }
            }
        });
    }
}
