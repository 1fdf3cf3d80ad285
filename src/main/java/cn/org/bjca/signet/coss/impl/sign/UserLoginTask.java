/*
 * Logs the device in automatically for an msspId and reports the outcome through a LoginCallback.
 * The constructor reads the app id, the database and the device id. start() stops silently if the
 * device id could not be read, and calls onError when the "isWaiting_" preference flag for this
 * msspId is set. Otherwise it posts an auto-login request. A successful login stores the access
 * token under "_TOKEN" and passes it on, and server statuses are split between onError and
 * onLoginError so callers can tell them apart.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.content.Context;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.bean.protocol.AutoLoginRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.UserLoginData;
import cn.org.bjca.signet.coss.impl.bean.protocol.UserLoginResponse;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CertUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

public class UserLoginTask {
    private Context context;
    private String msspId, appId, imei;
    private LoginCallback callback;
    private CoreDataBaseDao dao;

    public UserLoginTask(Context context, String msspId, LoginCallback callback) {
        this.context = context;
        this.msspId = msspId;
        this.callback = callback;
        appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(context);
        try {
            imei = DeviceInfoUtil.getDeviceId(context);
        } catch (PkiException e) {
            e.printStackTrace();
            // A failed device-id lookup is reported here and leaves imei null. start() checks for
            // that, so no request is sent.
            callback.onLoginError("0x12200000", e.getMessage());
            return;
        }
    }

    private void autoLogin() {
        AutoLoginRequest request = new AutoLoginRequest();
        request.setAppId(appId);
        // The app version is a fixed string and the mobile id is sent empty. The key id is the
        // stored "_KEY_ID" value for this msspId and appId.
        request.setAppVersion("2.1.1");
        request.setDeviceName(DeviceInfoUtil.getName());
        request.setImei(imei);
        request.setKeyId(dao.getInfo(msspId, appId, "_KEY_ID"));
        request.setMobileID("");
        request.setMsspId(msspId);
        request.setOsVersion(DeviceInfoUtil.getOSVersion());
        ApiClient.sendRequest(context, "/mobile/v1/userlogin", request, UserLoginResponse.class,new ApiCallback<UserLoginResponse>() {
            @Override
            public void onSuccess(UserLoginResponse response) {
                int status = response.getStatus();

                // errCode and errMsg start as the server status and message. Only a CossException
                // or a special status replaces them, and whatever remains reaches onLoginError at
                // the end.
                String errCode = String.valueOf(status);
                String errMsg = response.getMessage();
                if (status == 200) {
                    try {
                        UserLoginData data = response.getData();
                        String accessToken = data.getAccessToken();
                        dao.updateInfo(msspId, appId, "_TOKEN", accessToken);
                        // A certStatus of "TEMPORARY" records 0x82400001 as the local cert state
                        // and is passed on as needQueryCert true.
                        boolean needQueryCert = "TEMPORARY".equals(data.getCertStatus());
                        if (needQueryCert)
                            CertUtil.updateCertState(context, msspId, "0x82400001");
                        callback.onLoginSuccess(needQueryCert, accessToken);
                        // Returning here stops the final onLoginError from also running after a
                        // success.
                        return;
                    } catch (CossException e) {
                        e.printStackTrace();
                        errCode = e.getErrCode();
                        errMsg = e.getMessage();
                    }
                } else {
                    // 89004041 goes to onLoginError. 89004042 first stores its status as the cert
                    // state and then goes to onError. Any other non-200 status falls through to
                    // onLoginError with the server's message.
                    switch (status) {
                        case 89004041:
                            errMsg = "证书过期超过一个月，请去重新下载证书";
                            callback.onLoginError("89004041", errMsg);
                            return;
                        case 89004042:
                            CertUtil.updateCertState(context, msspId, errCode);
                            errMsg = "证书已过期，请更新证书";
                            callback.onError("89004042", errMsg);
                            return;
                    }
                }
                callback.onLoginError(errCode, errMsg);
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                callback.onLoginError(errCode, errMsg);
            }
        });
    }

    public void start() {
        if (imei == null) {
            return;
        }
        // The flag defaults to false, so the login goes ahead when no flag was ever stored.
        boolean isWaiting = PreferenceUtil.getBoolean(context, "isWaiting_" + msspId, false);
        if (isWaiting) {
            callback.onError("89003038", "证书尚未生成,请等待证书导入");
        } else {
            autoLogin();
        }
    }
}
