/*
 * Drives certificate-update and re-download prompts from error codes returned by the signing SDK.
 * isErrorCode recognises the four certificate-state codes. updateCert asks the user to confirm,
 * runs CossApi.certProcessCenter, stores the reported certificate state in shared preferences
 * under "CERT_STATE" + accountId + certSN, and reports the outcome through a callback once the
 * user dismisses a result dialog. expireCannotUpdateToDownCert prompts for a new certificate,
 * scans a QR code and forwards the parsed data to Flutter as a native event.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;
import cn.org.bjca.unifysdk.coss.CossApi;

import java.util.HashMap;
import java.util.Map;

public class UpdateCertUtils {

    public static final String certExpiredToReload = "89004041"; //证书已过期且无法更新, 需重新下证
    public static final String certExpiredToUpdate = "89004042"; //证书已过期可更新, 需更新证书
    public static final String certNotImport = "89003038";
    public static final String certWillExpire = "0x82400001";

    public static final String ERR_MSG_CERT_NOT_IMPORT = "证书尚未生成，请等待证书导入";
    public static final String ERR_MSG_CERT_EXPIRE_CAN_UPDATE = "签名失败，当前证书已过期。";
    public static final String ERR_MSG_CERT_EXPIRE_CANNOT_UPDATE = "签名失败，当前证书已过期且无法更新，请重新下证。";
    public static final String ERR_MSG_CERT_CLOSE_TO_EXPIRE = "经过检测，当前证书有效期不足一个月，请进行更新。";

    public interface CertResultCallback {
        void onResult(String certState);
    }

    public interface CertCancelCallback {
        void onCancel();
    }

    /**
     * Matches the exact strings of the four code constants, and any other value, including "",
     * gives false. errCode must not be null, because equals is called on it.
     */
    public static boolean isErrorCode(String errCode) {
        if (errCode.equals(UpdateCertUtils.certNotImport) || errCode.equals(UpdateCertUtils.certWillExpire)
                || errCode.equals(UpdateCertUtils.certExpiredToUpdate) || errCode.equals(UpdateCertUtils.certExpiredToReload)) {
            return true;
        } else {
            return false;
        }
    }

    public static void updateCert(Context context, CossApi cossApi, String accountId, String certSN, String signerCode,
                                  String errMsg, CertResultCallback callback, CertCancelCallback cancelCallback) {
        DialogUtil.showTipsListenerDialog(context, errMsg, "去更新", view -> {
            cossApi.certProcessCenter(context,  certSN, signerCode, certResultBase -> {
                String errCode = certResultBase.getErrCode();
                String certState = certResultBase.getCertState();
                // "0x00000000" means the SDK call succeeded. An empty certState then means the
                // update is done: the cached state is cleared and the callback gets "". A
                // non-empty state means the certificate is not yet imported: it is cached and the
                // callback gets certNotImport.
                if ("0x00000000".equals(errCode)) {
                    if (TextUtils.isEmpty(certState)) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + accountId + certSN, "");
                        DialogUtil.showTipsDialog(context, "更新证书成功", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (callback != null) {
                                    callback.onResult("");
                                }
                            }
                        });
                    } else {
                        if (!TextUtils.isEmpty(certState)) {
                            AppShareUtil.setInfo(context, "CERT_STATE" + accountId + certSN, certState);
                        }
                        DialogUtil.showTipsDialog(context, UpdateCertUtils.ERR_MSG_CERT_NOT_IMPORT, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (callback != null) {
                                    callback.onResult(UpdateCertUtils.certNotImport);
                                }
                            }
                        });
                    }
                } else if (!"0x11000001".equals(errCode)) {
                    if (!TextUtils.isEmpty(certState)) {
                        AppShareUtil.setInfo(context, "CERT_STATE" + accountId + certSN, certState);
                    }
                    DialogUtil.showTipsDialog(context, "更新失败：" + certResultBase.getErrMsg(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callback != null) {
                                callback.onResult(certState);
                            }
                        }
                    });
                }
            });
        }, view -> {
            // The cancel button prefers cancelCallback. Only when that is null does callback get
            // the state last cached for this account and certificate, which may come from an
            // earlier run.
            if (cancelCallback != null) {
                cancelCallback.onCancel();
            } else if (callback != null) {
                callback.onResult(AppShareUtil.getInfo(context, "CERT_STATE" + accountId + certSN));
            }
        });
    }

    public static void expireCannotUpdateToDownCert(Context context, CertResultCallback callback, String msg, String source) {
        DialogUtil.showTipsListenerDialog(context, msg, "去下证", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback fires with certExpiredToReload as soon as the user confirms, before
                // any scan. It signals that the user chose to re-download, not that a certificate
                // was obtained.
                if (callback != null) {
                    callback.onResult(UpdateCertUtils.certExpiredToReload);
                }

                // The context must be an Activity for this cast. The parsed map gets the caller's
                // source added, then is wrapped with the QR-result event type and sent on the
                // common native event channel to Flutter.
                CossUtil.scanParserCossReqCertCode((Activity) context, beanMap -> {
                    beanMap.put("source", source);
                    Map<Object, Object> resultMap = new HashMap<Object, Object>();
                    resultMap.put("data", beanMap);
                    resultMap.put("type", MyFlutterBoostActivity.flutterCommonNativeEventTypeCossScanQRResult);
                    NativeRouter.sendEventToFlutter(NativeRouter.kNativeCommonEvent, resultMap);
                });
            }
        }, null);
    }

    public static void expireCannotUpdateToDownCert(Context context, CertResultCallback callback) {
        // Uses the default cannot-update message and a null source, so the map sent to Flutter
        // carries a null "source" entry.
        expireCannotUpdateToDownCert(context, callback, ERR_MSG_CERT_EXPIRE_CANNOT_UPDATE, null);
    }
}
