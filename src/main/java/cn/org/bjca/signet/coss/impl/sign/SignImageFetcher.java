/*
 * Fetches a signature image. start logs the user in, and the access token from that login is sent
 * with the "signImgId" from the launching intent to the server. Success returns the image string
 * in a CossGetSignPicResult. Every failure, at login or at the request, goes to
 * activity.returnError without any cert-state flag, and the cert-state change that login reports
 * is ignored.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.os.Bundle;

import cn.org.bjca.signet.coss.bean.CossGetSignPicResult;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignImageRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignImageResponse;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;

public class SignImageFetcher {

    private SignetCossApiActivity activity;

    private String userId;

    public SignImageFetcher(SignetCossApiActivity activity, String userId) {
        // Shows the loading indicator before any work begins, even before start is called.
        activity.showLoading();
        this.activity = activity;
        this.userId = userId;
    }

    // 从服务器获取签章图片
    private void fetchSignImage(String accessToken) {
        GetSignImageRequest request = new GetSignImageRequest();
        // The token comes straight from the login callback, not from storage.
        request.setAccessToken(accessToken);

        Bundle extras = activity.getIntent().getExtras();
        // A missing id is sent as the empty string, not null.
        String signImgId = extras.getString("signImgId", "");

        request.setSignImgId(signImgId);

        ApiClient.sendRequest(activity, "/mobile/v1/getSignImage", request, GetSignImageResponse.class, new ApiCallback<GetSignImageResponse>() {
            @Override
            public void onSuccess(GetSignImageResponse response) {
                int status = response.getStatus();

                // Only 200 counts as success; e.g. status 404 is returned as code "404" with the
                // server's message.
                if (status == 200) {
                    String signPic = response.getData().getSignImage();

                    CossGetSignPicResult result = new CossGetSignPicResult();
                    result.setErrCode("0x00000000");
                    result.setErrMsg("\u6210\u529f");
                    result.setSignPic(signPic);

                    activity.returnResult(result);
                }
                else {
                    String errorCode = String.valueOf(status);
                    String errorMsg = response.getMessage();

                    activity.returnError(errorCode, errorMsg);
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                activity.returnError(errorCode, errorMsg);
            }
        });
    }

    // 流程开始
    public void start() {
        // 先去登录, 取出 AccessToken
        UserLoginTask loginTask = new UserLoginTask(activity, userId, new LoginCallback() {
            @Override
            public void onLoginError(String errorCode, String errorMsg) {
                activity.returnError(errorCode, errorMsg);
            }

            @Override
            public void onLoginSuccess(boolean certStateChanged, String accessToken) {
                // The certStateChanged flag is not used here; only the token is passed on.
                fetchSignImage(accessToken);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                activity.returnError(errorCode, errorMsg);
            }
        });

        loginTask.start();
    }
}
