/*
 * Updates the user's auto-sign time region on the server in two network steps. A UserLoginTask for
 * the msspId produces a session token, and only when login succeeds is that token sent with the
 * time region to the update endpoint. Every outcome ends at the activity: a result object when the
 * status is 200, or an error code and message otherwise. The constructor already shows loading, so
 * start is expected to follow.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.signet.coss.bean.CossResultBase;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.BaseResponse;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.unify.app.protocol.AutoSignTimeRequest;

/**
 * Logs in with the given msspId to obtain a session token, then sends the auto-sign time
 * region with it.
 */
public class AutoSignTimeUpdater {

	private SignetCossApiActivity activity;
	private String msspId;

	public AutoSignTimeUpdater(SignetCossApiActivity activity,
                               String msspId) {
        activity.showLoading();
		this.activity = activity;
		this.msspId = msspId;
	}

	private void updateAutoSignTime(String sessionToken) {
		AutoSignTimeRequest timeAutoSignRequest = new AutoSignTimeRequest();
		timeAutoSignRequest.setAccessToken(sessionToken);
		// The region comes from the launching intent's "autoSignTime" extra, and an empty string
		// is sent when that key is absent. The intent must carry an extras bundle, because
		// getExtras() returns null when it has none.
		timeAutoSignRequest.setTimeRegion(activity.getIntent().getExtras()
				.getString("autoSignTime", ""));
		ApiClient.sendRequest(activity,"/mobile/v1/updatePerAutoSignRegion",
				timeAutoSignRequest, BaseResponse.class,
				new ApiCallback<BaseResponse>() {
					@Override
					public void onSuccess(BaseResponse response) {
						int status = response.getStatus();
						// Only status 200 counts as success. Any other status is reported with the
						// status number turned into the error code string.
						if (status == 200) {
							CossResultBase result = new CossResultBase();
							result.setErrCode("0x00000000");
							result.setErrMsg("成功");
                            activity.returnResult(result);
						}else {
                            activity.returnError(String.valueOf(status), response.getMessage());
                        }
					}

					@Override
					public void onFailure(String code, String message) {
                        activity.returnError(code, message);
					}
				});
	}

	public void start() {
		new UserLoginTask(activity, msspId, new LoginCallback() {
			@Override
			public void onLoginError(String code, String message) {
                activity.returnError(code, message);
			}

			@Override
			public void onLoginSuccess(boolean certStateChanged, String sessionToken) {
				// The certStateChanged flag is ignored here; only the token is passed on.
				updateAutoSignTime(sessionToken);
			}

			@Override
			public void onError(String code, String message) {
                activity.returnError(code, message);
			}
		}).start();
	}
}
