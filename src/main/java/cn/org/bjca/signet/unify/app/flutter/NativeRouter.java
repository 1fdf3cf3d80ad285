/*
 * Holds the route names and event-channel names shared with the Flutter side, and wraps the
 * FlutterBoost singleton for opening and closing pages, sending events and getting the current
 * activity. Opening is throttled: a call within DELAY ms of the last accepted open returns false
 * and does not navigate. Each accepted open records its page in currentPage, which RootPage reads
 * and rewrites. The page name also serves as the FlutterBoost unique id, so close(pageName)
 * targets the container opened under that name. sendCommonEventToFlutter wraps a type and a
 * payload into one map on the common native channel.
 */
package cn.org.bjca.signet.unify.app.flutter;

import android.app.Activity;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import java.util.HashMap;
import java.util.Map;

public class NativeRouter {

    /**
     * Starts empty, and RootPage treats empty as nothing to close. It is rewritten by every open
     * that passes the throttle and by setCurrentPage, even when the FlutterBoost open itself then
     * fails.
     */
    public static String currentPage = "";

    /**
     * 跳转页面的时间间隔
     */
    public static int DELAY = 1000;

    /*
     * 根 页面
     */
    public static String ROOT_PAGE = "/rootPage";

    /*
     * 用户中心页面
     */
    public static String MINE_PAGE = "/minePage";
    /*
     * 证书列表
     */
    public static String CERT_MANAGE_PAGE = "/certificateManagePage";
    /*
     * 证书详情
     */
    public static String CERT_DETAILS_PAGE = "/certDetailsPage";
    /*
     * 证书申请结果页
     */
    public static String CERT_RESULT_PAGE = "/certResultsPage";
    /*
     * 设置中心
     */
    public static String CONFIG_CENTER_PAGE = "/configCenterPage";
    /*
     * 设备管理页面
     */
    public static String DEVICE_MANAGE_PAGE = "/deviceManagePage";

    /**
     * 服务配置页面
     */
    public static  String SERVICE_CONFIG_PAGE = "/serviceConfigPage";
    /*
     * 常见问题页面
     */
    public static String FAQ_PAGE = "/FAQPage";
    /*
     * 关于页面
     */
    public static String ABOUT_PAGE = "/aboutPage";
    /*
     * 签章列表
     */
    public static String SIGNATURE_LIST_PAGE = "/signatureListPage";
    /*
     * 发起授权页面
     */
    public static String ORIGINATING_AUTH_PAGE = "/authorizationSendPage";
    /*
     * 授权管理列表
     */
    public static String AUTH_MANAGE_PAGE = "/authorizationManagePage";

    /*
     * 合同签署列表
     */
    public static String SIGN_SEARCH_PAGE = "/signatureSearchPage";
    /*
     * 批量签署
     */
    public static String BATH_SIGNATURE_PAGE = "/batchSignaturePage";
    /*
     * 自动签署管理页面
     */
    public static String AUTOSIGN_MANAGE_PAGE = "/autoSignManagePage";
    /*
     * 签章详情页
     */
    public static String SIGNATURE_DETAIL_PAGE = "/signatureDetailPage";
    /*
     * 签署PDF页面
     */
    public static String PDF_PAGE = "/signaturePDFPage";

    /*
     * 身份确认页面
     */
    public static String IDENTITY_VERIFY_PAGE = "/identityVerifyPage";
    /*
     * 上传身份证
     */
    public static String UPLOAD_IDCARD_PAGE = "/uploadIdCardPage";
    /*
     * 申请证书
     */
    public static String APPLY_CERT_PAGE  = "/applyCertPage";

    /*
     * 生物认证页面
     */
    public static String BIOL_AUTH_PAGE = "/biolAuthPage";

    /*
     * 选择企业用户
     */
    public static String AUTH_METHOD_PAGE = "/authMethodPage";

    /*
     * 授权通知页面
     */
    public static String AUTH_NOTICE_PAGE = "/authNoticePage";

    /**
     * Route values are handed to FlutterBoost unchanged as both page name and unique id, so each
     * string must match the name the Flutter side registers for that page.
     */
    public static String REMEMBER_PASSWORD_PAGE = "/rememberPasswordPage";

    public static String CERT_STATUS_PAGE = "/certStatusPage";

    public static String STUDENT_REGISTER_PAGE = "/lanStudentRegisterPage";


    /*Android通道名称定义*/
    public static String kNativeCommonEvent = "/native/commonEvent";
    /**
     * Native-to-Flutter channels: native code sends on kNative* names, for example RootPage sends
     * on kNativeRootPageEvent. Matching is by the string value, not the constant name;
     * kNativeRememberPasswordPageEvent, for instance, carries a "rememberPin" path.
     */
    public static String kNativeRootPageEvent = "/native/rootPageEvent";
    public static String kNativeHomePageEvent = "/native/homePageEvent";
    public static String kNativePDFPageEvent = "/native/PDFPageEvent";
    public static String kNativeLanLoginPageEvent = "/native/lanLoginPageEvent";//学生登录页面
    public static String kNativeWanLoginPageEvent = "/native/wanLoginPageEvent";
    public static String kNativeMainTabBarPageEvent = "/native/mainTabBarPageEvent";
    public static String kNativeBiolAuthPageEvent = "/native/biolAuthPageEvent";
    public static String kNativeUploadIdCardPageEvent = "/native/uploadIdCardPageEvent";
    public static String kNativeMinePageEvent = "/native/minePageEvent";
    public static String kNativeManageCertificatePageEvent = "/native/manageCertificatePageEvent";
    public static String kNativeDeviceManagePageEvent = "/native/deviceManagePageEvent";
    public static String kNativeSignatureListPageEvent = "/native/signatureListPageEvent";
    public static String kNativeAuthorizationSendPageEvent = "/native/authorizationSendPageEvent";
    public static String kNativeAuthorizationManagePageEvent = "/native/authorizationManagePageEvent";
    public static String kNativeSignatureSearchPageEvent = "/native/signatureSearchPageEvent";
    public static String kNativeBatchSignaturePageEvent = "/native/batchSignaturePageEvent";
    public static String kNativeSignatureDetailPageEvent = "/native/signatureDetailPageEvent";
    public static String kNativeSignaturePDFPageEvent = "/native/signaturePDFPageEvent";
    public static String kNativeAuthMethodPageEvent = "/native/authMethodPageEvent";
    public static String kNativeRememberPasswordPageEvent = "/native/rememberPinPageEvent";

    /*Flutter通道名称定义*/
    public static String kFlutterCommonEvent = "/flutter/commonEvent";
    /**
     * Flutter-to-native channels: native listeners subscribe to these names through
     * FlutterBoost.addEventListener, as RootPage does with kFlutterRootPageEvent and
     * SignatureDetailsPage with kFlutterSignatureDetailPageEvent.
     */
    public static String kFlutterRootPageEvent = "/flutter/rootPageEvent";
    public static String kFlutterMainTabBarPageEvent = "/flutter/mainTabBarPageEvent";
    public static String kFlutterHomePageEvent = "/flutter/homePageEvent";
    public static String kFlutterSignaturePDFPageEvent = "/flutter/signaturePDFPageEvent";
    public static String kFlutterLanLoginPageEvent = "/flutter/lanLoginPageEvent";
    public static String kFlutterWanLoginPageEvent = "/flutter/wanLoginPageEvent";
    public static String kFlutterVerifyCodePageEvent = "/flutter/verifyCodePageEvent";
    public static String kFlutterBiolAuthPageEvent = "/flutter/biolAuthPageEvent";
    public static String kFlutterVerifyFailedPageEvent = "/flutter/verifyFailedPageEvent";
    public static String kFlutterUploadIdCardPageEvent = "/flutter/uploadIdCardPageEvent";
    public static String kFlutterMinePageEvent = "/flutter/minePageEvent";
    public static String kFlutterServiceListPageEvent = "/flutter/serviceListPageEvent";
    public static String kFlutterDownloadCertificatePageEvent = "/flutter/downloadCertificatePageEvent";
    public static String kFlutterManageCertificatePageEvent = "/flutter/manageCertificatePageEvent";
    public static String kFlutterRememberPasswordPageEvent = "/flutter/rememberPinPageEvent";
    public static String kFlutterFAQPageEvent = "/flutter/FAQPageEvent";
    public static String kFlutterConfigCenterPageEvent = "/flutter/configCenterPageEvent";
    public static String kFlutterServiceConfigPageEvent = "/flutter/serviceConfigPageEvent";
    public static String kFlutterAboutPageEvent = "/flutter/aboutPageEvent";
    public static String kFlutterDeviceManagePageEvent = "/flutter/deviceManagePageEvent";
    public static String kFlutterCertificateDetailPageEvent = "/flutter/certificateDetailPageEvent";
    public static String kFlutterCertificateManagePageEvent = "/flutter/certificateManagePageEvent";
    public static String kFlutterSignatureListPageEvent = "/flutter/signatureListPageEvent";
    public static String kFlutterIdentityVerifyPageEvent = "/flutter/identityVerifyPageEvent";
    public static String kFlutterAuthorizationSendPageEvent = "/flutter/authorizationSendPageEvent";
    public static String kFlutterAuthorizationManagePageEvent = "/flutter/authorizationManagePageEvent";
    public static String kFlutterBatchSignaturePageEvent = "/flutter/batchSignaturePageEvent";
    public static String kFlutterAuthMethodPageEvent = "/flutter/authMethodPageEvent";
    public static String kFlutterSignatureSearchPageEvent = "/flutter/signatureSearchPageEvent";
    public static String kFlutterSignatureDetailPageEvent = "/flutter/signatureDetailPageEvent";
    public static String kFlutterAuthorizeDialogEvent = "/flutter/authorizeDialogEvent";


    /**
     * Epoch milliseconds of the last open that passed the throttle. Its initial 0 lets the first
     * call through, because currentTimeMillis is far larger than DELAY.
     */
    private static long lastClickTime = 0;

    /**
     * Delegates with an empty argument map. Any Throwable thrown on the way is reported as false,
     * the same result as a throttled call, so callers cannot tell the two apart.
     */
    public static boolean open(String pageName) {
        try {
            return open(pageName, new HashMap());
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Throttle example: with the last accepted open at 10000 ms, a call at 10600 gives 600 < 1000
     * and returns false, leaving lastClickTime unchanged. A call at 11000 gives exactly 1000,
     * which passes. The timestamp and currentPage are updated before navigating, so a failed
     * FlutterBoost open still starts a new window and still changes currentPage.
     */
    public static boolean open(String pageName, Map params) {
        long time = System.currentTimeMillis();// 获取当前时间
        if (time - lastClickTime < DELAY) {
            return false;
        }
        lastClickTime = time;
        currentPage = pageName;
        try {
            // The unique id is set to the page name, so close(pageName) can find the page later.
            // Two opens of the same page therefore share one id.
            FlutterBoostRouteOptions options = new FlutterBoostRouteOptions.Builder()
                    .pageName(pageName)
                    .arguments(params)
                    .uniqueId(pageName)
                    .build();
            FlutterBoost.instance().open(options);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The id must be the one given at open time. For pages opened through this class that is the
     * route name itself, as SignatureDetailsPage relies on when it closes SIGNATURE_DETAIL_PAGE.
     */
    public static void close(String uniqueId) {
        FlutterBoost.instance().close(uniqueId);
    }

    /**
     * Returns FlutterBoost's current activity. The page handlers use it as the Activity for SDK
     * calls, dialogs and startActivity.
     */
    public static Activity getContext() {
       return FlutterBoost.instance().currentActivity();
    }

    /**
     * Sends the event with an empty payload map.
     */
    public static void sendEventToFlutter(String name) {
        sendEventToFlutter(name ,new HashMap<>());
    }

    public static void sendEventToFlutter(String name, Map<Object,Object> data) {
        FlutterBoost.instance().sendEventToFlutter(name, data);
    }

    /**
     * 向Flutter发送通用事件
     *
     * @param type 事件类型
     */
    public static void sendCommonEventToFlutter(int type, Map<Object,Object> data) {
        // Builds {"type": type, "data": data}. For example, type 3 with {"k":"v"} arrives on the
        // Flutter side as {"type":3,"data":{"k":"v"}}. RootPage and SignatureDetailsPage build the
        // same shape by hand for their own channels.
        Map<Object,Object> map = new HashMap<>();
        map.put("type",type);
        map.put("data",data);
        sendEventToFlutter(kNativeCommonEvent,map);
    }

    /**
     * Records a page without navigating. RootPage.reloadRootPage uses it to mark the root page as
     * current after reopening it.
     */
    public static void setCurrentPage(String currentPage){
        NativeRouter.currentPage = currentPage;
    }
}
