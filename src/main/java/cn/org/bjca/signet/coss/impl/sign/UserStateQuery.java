/*
 * Reports the user's state code. It sends the same auto-login request as UserLoginTask but turns
 * the answer into a state code instead of a session. start() returns 89003038 at once when the
 * "isWaiting_" flag for this msspId is set. Otherwise the login status decides the code, and every
 * server answer, errors included, comes back as a successful result carrying that code. Only a
 * failed device-id lookup and ApiClient's onFailure come back through returnError.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.bean.CossGetUserStateResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.AutoLoginRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.UserLoginData;
import cn.org.bjca.signet.coss.impl.bean.protocol.UserLoginResponse;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CertUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;

public class UserStateQuery {
    private SignetCossApiActivity activity;
    private String msspId, appId;
    private CoreDataBaseDao dao;

    public UserStateQuery(SignetCossApiActivity activity, String msspId) {
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
        this.appId = CossApiCore.getInstance().getAppId();
        dao = CoreDataBaseDao.getDaoInstance(activity);
    }

    private void reportUserState(String userStateCode) {
        CossGetUserStateResult result = new CossGetUserStateResult();
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setUserStateCode(userStateCode);
        activity.returnResult(result);
    }

    private void autoLogin() {
        AutoLoginRequest request = new AutoLoginRequest();
        request.setAppId(appId);
        request.setAppVersion("2.1.1");
        request.setDeviceName(DeviceInfoUtil.getName());
        // The device id is read on each call rather than in the constructor, so a failed lookup
        // ends the query before any request is built.
        String imei = null;
        try {
            imei = DeviceInfoUtil.getDeviceId(activity);
        } catch (PkiException e) {
            e.printStackTrace();
            activity.returnError("0x12200000", e.getMessage());
            return;
        }
        request.setImei(imei);
        request.setKeyId(dao.getInfo(msspId, appId, "_KEY_ID"));
        request.setMobileID("");
        request.setMsspId(msspId);
        request.setOsVersion(DeviceInfoUtil.getOSVersion());
        ApiClient.sendRequest(activity, "/mobile/v1/userlogin", request, UserLoginResponse.class,new ApiCallback<UserLoginResponse>() {
            @Override
            public void onSuccess(UserLoginResponse response) {
                int status = response.getStatus();

                // The state code is the server status as a decimal string, so 200 becomes "200"
                // and 89004042 becomes "89004042". A 200 with certStatus "TEMPORARY" is replaced
                // by "0x82400001".
                String userState = String.valueOf(status);
                if (status == 200) {
                    // Unlike UserLoginTask, the access token in a 200 answer is not stored.
                    UserLoginData data = response.getData();
                    if ("TEMPORARY".equals(data.getCertStatus())) {
                        CertUtil.updateCertState(activity, msspId, "0x82400001");
                        userState = "0x82400001";
                    }
                } else if (status == 89004042) {
                    // For 89004042 the status is saved as the local cert state, as UserLoginTask
                    // does, but it is still reported as an ordinary state code.
                    CertUtil.updateCertState(activity, msspId, userState);
                }
                reportUserState(userState);
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                activity.returnError(errCode, errMsg);
            }
        });
    }

    public void start() {
        // The flag defaults to false, so the query logs in when no flag was ever stored.
        boolean isWaiting = PreferenceUtil.getBoolean(activity, "isWaiting_" + msspId, false);
        if (isWaiting) {
            reportUserState("89003038");
        } else {
            autoLogin();
        }
    }
}
