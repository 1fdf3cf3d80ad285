/*
 * Reads and uploads the user's handwritten seal image through the signing server for one msspId.
 * start logs in with a UserLoginTask and passes the session token to fetchSignImage, which hands
 * the image string to the activity's onSignImageLoaded. uploadSignImage skips login and sends the
 * image with whatever token is stored under _TOKEN for the msspId and appId. Both paths report
 * failures through returnError, and a successful upload returns a result that echoes the image it
 * sent.
 */
package cn.org.bjca.signet.coss.impl.sign;

import cn.org.bjca.signet.coss.bean.CossUploadSignatureResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignImageRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.GetSignImageResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.UpdateSealData;
import cn.org.bjca.signet.coss.impl.bean.protocol.UpdateSealResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.UpdateUserSealRequest;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;

/**
 * 用户印章管理 包括: 
 * 1. 获取签章系统中用户的默认签章信息
 * 2. 上传用户签章至签章系统
 */
public class SealImageManager {

	private SignetCossApiActivity activity;
	private String msspId;
	private CoreDataBaseDao dataDao;
	private String appId;

	public SealImageManager(SignetCossApiActivity activity, String msspId) {
        activity.showLoading();
		this.activity = activity;
		this.msspId = msspId;
		appId = CossApiCore.getInstance().getAppId();
		dataDao = CoreDataBaseDao.getDaoInstance(activity);
	}

	private void fetchSignImage(String sessionToken) {
		GetSignImageRequest fetchSignImageRequest = new GetSignImageRequest();
		fetchSignImageRequest.setAccessToken(sessionToken);
		// The image id is sent empty, so no particular image id is named in the request.
		fetchSignImageRequest.setSignImgId("");
		ApiClient.sendRequest(activity, "/mobile/v1/getSignImage",
				fetchSignImageRequest, GetSignImageResponse.class,
				new ApiCallback<GetSignImageResponse>() {
					@Override
					public void onSuccess(GetSignImageResponse response) {
						int status = response.getStatus();
						if (status == 200) {
							// On status 200 the image string from the response data is passed on
							// as is, and loading is hidden before the activity receives it.
							String signImage = response.getData().getSignImage();
							activity.hideLoading();
                            activity.onSignImageLoaded(signImage);
						}else {
                            activity.returnError(String.valueOf(status), response.getMessage());
                        }
					}

					@Override
					public void onFailure(String code, String message) {
						// Error code 0x81400010 is not reported as a failure. Instead the activity
						// gets an empty image string, through the same path as a successful fetch.
						if ("0x81400010".equals(code)) {
							activity.hideLoading();
                            activity.onSignImageLoaded("");
						} else {
                            activity.returnError(code, message);
						}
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
				// certStateChanged is ignored; only the token is used.
				fetchSignImage(sessionToken);
			}

			@Override
			public void onError(String code, String message) {
                activity.returnError(code, message);
			}
		}).start();
	}
	
	/**
	 * Skips the login step. The token is read from the stored record of the constructor's
	 * msspId.
	 */
	public void uploadSignImage(final String image) {
        activity.showLoading();
		UpdateUserSealRequest updateUserSealRequest = new UpdateUserSealRequest();
		// The token is read from the local database at the moment of upload, not obtained through
		// a fresh login.
		updateUserSealRequest.setAccessToken(dataDao.getInfo(msspId, appId, "_TOKEN"));
		updateUserSealRequest.setImage(image);

		ApiClient.sendRequest(activity,"/mobile/v1/collectSignImage",
				updateUserSealRequest, UpdateSealResponse.class,
                new ApiCallback<UpdateSealResponse>() {
                    @Override
                    public void onSuccess(UpdateSealResponse response) {
                        int status = response.getStatus();
                        if (status == 200) {
                            UpdateSealData data = response.getData();
                            String message;
                            // A 200 response without data still counts as success and uses a fixed
                            // message. Otherwise the server's collect message becomes the result
                            // message.
                            if (data == null) {
                                message = "设置手写签章成功";
                            } else {
                                message = data.getCollectMessage();
                            }
                            CossUploadSignatureResult result = new CossUploadSignatureResult();
                            result.setErrCode("0x00000000");
                            result.setErrMsg(message);
                            result.setImage(image);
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
}
