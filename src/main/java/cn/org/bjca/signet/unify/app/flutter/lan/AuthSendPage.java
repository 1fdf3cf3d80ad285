/*
 * Bridges a Flutter authorization-sending page to native signing. A singleton registers one
 * FlutterBoost listener when it is first created. Flutter events of type 0 open a native date-time
 * picker, and type 1 runs a challenge signature through CossApi. Picker selections and finished
 * authorizations go back on the native event channel: type 0 carries a formatted date and type 1
 * signals completion. The signature result decides whether the stored certificate state for the
 * service and user is cleared, set, or followed by a certificate update prompt before Flutter is
 * told.
 */
package cn.org.bjca.signet.unify.app.flutter.lan;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;

import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.signet.unify.app.utils.AppShareUtil;
import cn.org.bjca.signet.unify.app.utils.DialogUtil;
import cn.org.bjca.signet.unify.app.utils.UpdateCertUtils;
import cn.org.bjca.unifysdk.coss.CossApi;

import com.bigkoo.pickerview.TimePickerView;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 签章操作界面 - 授权
 */
public class AuthSendPage {

    /**
     * Created lazily by getInstance; because the constructor registers the Flutter listener,
     * creating the instance is what starts event handling.
     */
    private static AuthSendPage instance;

    /**
     * Kept so a second date request while the picker is still visible is ignored instead of
     * stacking another picker.
     */
    private TimePickerView pvTime;

    /**
     * Non-null once the listener is registered, which stops addFlutterEventListener from
     * registering twice.
     */
    private ListenerRemover remover;

    /**
     * Incoming Flutter event types (0 and 1) and outgoing native event types (also 0 and 1) are
     * separate numberings used on different channels.
     */
    private final int authorizationSendPageEventTypeGetDate = 0;

    private final int authorizationSendPageEventTypeConfirm = 1;

    private final int authorizationSendPageNativeEventTypeGetTime = 0;

    private final int authorizationSendPageNativeEventTypeGetAuthFinish = 1;


    public static AuthSendPage getInstance() {
        if (instance == null) {
            instance = new AuthSendPage();
        }
        return instance;
    }

    /**
     * Only routes to the Flutter page; the listener is already in place because getInstance must
     * run before open can be called.
     */
    public void open() {
        NativeRouter.open(NativeRouter.ORIGINATING_AUTH_PAGE);
    }

    private AuthSendPage() {
        addFlutterEventListener();
    }

    /**
     * 添加flutter事件监听
     */
    private void addFlutterEventListener() {
        if (remover == null) {
            remover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterAuthorizationSendPageEvent, (String key, Map<Object, Object> arguments) -> {
                // The map must hold type as an Integer; the cast unboxes it before the switch, and
                // values other than 0 and 1 fall through with no action.
                int eventType = (int) arguments.get("type");
                switch (eventType) {
                    case authorizationSendPageEventTypeGetDate://获取时间
                        setTime();
                        break;
                    case authorizationSendPageEventTypeConfirm://授权确认
                        // Flutter sends serviceInfo.serviceId, serviceInfo.baseUrl,
                        // userInfo.msspID and pin; serviceId becomes the appId given to CossApi.
                        Map serviceInfo = (Map) arguments.get("serviceInfo");
                        String serviceId = (String) serviceInfo.get("serviceId");
                        String baseUrl = (String) serviceInfo.get("baseUrl");
                        Map userInfo = (Map) arguments.get("userInfo");
                        String msspId = (String) userInfo.get("msspID");
                        String pin = (String) arguments.get("pin");
                        authFinish(serviceId, baseUrl, msspId, pin);
                        break;

                }
            });
        }
    }

    /*
     * 业务授权
     * */
    private void authFinish(String appId, String baseUrl, String msspId, String pinCode) {
        Activity context = NativeRouter.getContext();
        CossApi cossApi = CossApi.getInstance(context, appId, baseUrl);
        // The result callback decides what Flutter hears: only the success paths and a finished
        // certificate update call sendFlutter.
        cossApi.challengeSign(context, msspId, pinCode, true, signDataResult -> {

            /*获取返回值*/
            String errCode = signDataResult.getErrCode();

            if ("0x00000000".equals(errCode)) {
                // A non-empty certificate state on a successful signature leads to an update
                // prompt saying the certificate expires within a month; Flutter is notified only
                // from the update result, and no cancel callback is passed.
                if (!TextUtils.isEmpty(signDataResult.getCertState())) {
                    // The key joins the fixed prefix, appId and msspId, e.g. appId A1 and msspId
                    // U9 give CERT_STATEA1U9; CossReqCert writes the same key after issuing a
                    // certificate.
                    AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspId, "0x82400001");

                    UpdateCertUtils.updateCert(context, cossApi, appId, msspId, signDataResult.getPin(), "经过检测，当前证书有效期不足一个月，请进行更新。", new UpdateCertUtils.CertResultCallback() {
                        @Override
                        public void onResult(String msg) {
                            sendFlutter();
                        }
                    }, null);

                } else {
                    // An empty value clears any earlier mark for this service and user before
                    // Flutter is notified.
                    AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspId, "");
                    sendFlutter();
                }
            } else if ("0x11000001".equals(errCode)) {
            } else if (errCode.equals("89004042")) {
                // The failure code itself is stored, and the update dialog reports the certificate
                // as expired; its cancel callback does nothing, so cancelling leaves Flutter
                // unnotified.
                AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspId, errCode);
                UpdateCertUtils.updateCert(context, cossApi, appId, msspId, signDataResult.getPin(), "签名失败，当前证书已过期。", new UpdateCertUtils.CertResultCallback() {
                    @Override
                    public void onResult(String msg) {
                        sendFlutter();
                    }
                }, new UpdateCertUtils.CertCancelCallback() {
                    @Override
                    public void onCancel() {

                    }
                });

            } else if (errCode.equals("89004041")) {
                // This code is stored too, then expireCannotUpdateToDownCert is called instead of
                // an update flow, and Flutter is not notified.
                AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspId, errCode);
                UpdateCertUtils.expireCannotUpdateToDownCert(context, null);
            } else if (errCode.equals("89003038")) {
                AppShareUtil.setInfo(context, "CERT_STATE" + appId + msspId, errCode);
                // Stores the code and shows a tip saying the certificate is not generated yet;
                // Flutter is not notified.
                DialogUtil.showTipsDialog(context, "证书尚未生成，请等待证书导入");
            } else {
                // Remaining codes only show the SDK's error message, while the earlier 0x11000001
                // branch shows nothing and sends nothing.
                DialogUtil.showTipsDialog(context, signDataResult.getErrMsg());
            }
        });
    }

    /*授权完成后，告知Flutter授权结果*/
    private void sendFlutter() {
        // The completion event carries only its type, no payload.
        Map<Object, Object> datas = new HashMap<>();
        datas.put("type", authorizationSendPageNativeEventTypeGetAuthFinish);
        NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthorizationSendPageEvent, datas);
    }

    /**
     * 选择延迟发送的时间
     */
    private void setTime() {
        // Returning while the previous picker is showing keeps a repeated Flutter request from
        // opening a second one.
        if (pvTime != null) {
            if (pvTime.isShowing()) {
                return;
            }
        }
        Calendar selectedDate = Calendar.getInstance();//系统当前时间
        Calendar startDate = Calendar.getInstance();
        // The earliest selectable time is one minute after now.
        startDate.setTimeInMillis(System.currentTimeMillis() + 60 * 1000);
        Calendar endDate = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is the last month of that year.
        endDate.set(2031, 11, 28);
        //时间选择器
        pvTime = new TimePickerView.Builder(NativeRouter.getContext(), (date, v) -> {

            // Rechecked on confirm because the picker may stay open past the chosen time; an
            // earlier time only shows a toast and nothing is sent.
            if (date.getTime() < System.currentTimeMillis()) {
                DialogUtil.showShortToast(NativeRouter.getContext(), "请选择有效的整点时间");
                return;
            }
            String time = getTimes(date);

            // Outgoing event: type 0 with data.date holding the formatted time string.
            Map<Object, Object> datas = new HashMap<>();
            datas.put("type", authorizationSendPageNativeEventTypeGetTime);
            Map data = new HashMap();
            data.put("date", time);
            datas.put("data", data);
            NativeRouter.sendEventToFlutter(NativeRouter.kNativeAuthorizationSendPageEvent, datas);
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(true)
                .setDividerColor(Color.DKGRAY)
                .setContentSize(16)
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setDecorView(null)
                .build();
        // Each request builds a fresh picker with the current time as its default.
        pvTime.show();
    }

    private String getTimes(Date date) {//不要改动
        // Seconds are written as a literal 00, so a pick at 09:05:47 becomes 09:05:00 in the
        // yyyy-MM-dd HH:mm:00 string Flutter receives.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");

        return format.format(date);
    }
}
