/*
 * Drives user activation over HTTP on behalf of an activity and reports the outcome through an
 * ActivateCallBack. fetchAppConfig starts OCR with the server's app config; submitUserInfo then
 * takes the OCR results, uploads the ID card's front and back images in turn, sends the identity
 * data, and calls precheck. Precheck either reports an existing user as FINDBACK or asks the
 * activity for a phone number, after which selfRegister reports REGISTER with an auth-code
 * payload. The name, ID number and file ids live in fields set by submitUserInfo and the uploads,
 * so precheck and selfRegister depend on that step having run first. A response counts as success
 * only when its errCode is "0"; every other outcome goes to callback.onFailure.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.bean.params.SelfRegUserInfo;
import cn.org.bjca.signet.component.core.bean.params.UserInfoBean;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigRequest;
import cn.org.bjca.signet.component.core.bean.protocols.GetAppConfigResponse;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckRequest;
import cn.org.bjca.signet.component.core.bean.protocols.PrecheckResponse;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegRequest;
import cn.org.bjca.signet.component.core.bean.protocols.SelfRegResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UploadIDPicResponse;
import cn.org.bjca.signet.component.core.bean.protocols.UploadIdCardInfoRequest;
import cn.org.bjca.signet.component.core.callback.ActivateCallBack;
import cn.org.bjca.signet.component.core.callback.ResponseListener;
import cn.org.bjca.signet.component.core.enums.ActivateType;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.util.Base64Utils;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.FileUtils;
import cn.org.bjca.signet.component.core.util.HttpClient;
import cn.org.bjca.signet.component.core.util.ImageUtils;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.util.Map;

/**
 * 激活逻辑处理类
 */

public class UserActivator {

    private final SignetCoreApiActivity activity;
    private final ActivateCallBack callback;
    private final String appId;

    /**
     * Stays null if the device lookup in the constructor fails.
     */
    private DeviceInfo deviceInfo;

    /**
     * Set by submitUserInfo and its upload callbacks, then read by uploadIdCardInfo, precheck and
     * selfRegister.
     */
    private String userName;
    private String idCard;
    private String idCardImage;
    private String frontFileId;
    private String backFileId;

    public UserActivator(SignetCoreApiActivity activity, ActivateCallBack callback) {
        // The loading indicator is shown before any field is set; it is hidden only when
        // fetchAppConfig succeeds or precheck finds no user.
        activity.showLoading();
        this.activity = activity;
        this.callback = callback;
        // APP_ID is read once here; a value stored later is not seen by this instance.
        this.appId = PrefUtil.getConfigValue(activity, "APP_ID");
        try {
            deviceInfo = DeviceUtils.getDeviceInfo(activity);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            // The failure is reported, but the object is still built with deviceInfo unset.
            callback.onFailure("0x12200000", e.getMessage());
        }
    }

    /**
     * Sends the name, ID number and head image; only an errCode of "0" moves the flow on to
     * precheck.
     */
    private void uploadIdCardInfo() {
        UploadIdCardInfoRequest request = new UploadIdCardInfoRequest();
        request.setAppId(appId);
        request.setIdCard(idCard);
        // "SF" is the ID card type used in this request, in precheck and in selfRegister.
        request.setIdCardType("SF");
        request.setImage(idCardImage);
        request.setName(userName);

        HttpClient.sendRequest(activity, "m2/uploadidcardimage", request, MsspResponseBase.class, new ResponseListener<MsspResponseBase>() {
            @Override
            public void onSuccess(MsspResponseBase response) {
                if ("0".equals(response.getErrCode())) {
                    precheck();
                } else {
                    callback.onFailure(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    private void precheck() {
        PrecheckRequest request = new PrecheckRequest();
        request.setAppId(appId);
        request.setDeviceInfo(deviceInfo);

        UserInfoBean userInfo = new UserInfoBean();
        userInfo.setName(userName);
        userInfo.setIdCard(idCard);
        userInfo.setIdCardType("SF");
        // The file ids come from the two uploads in submitUserInfo, so the front and back images
        // must be uploaded before this request is built.
        userInfo.setIdCardPositivePicture(frontFileId);
        userInfo.setIdCardNegtivePicture(backFileId);
        request.setUserInfo(userInfo);
        request.setUserType("PERSONAL");

        HttpClient.sendRequest(activity, "m2/precheck", request, PrecheckResponse.class, new ResponseListener<PrecheckResponse>() {
            @Override
            public void onSuccess(PrecheckResponse response) {
                if ("0".equals(response.getErrCode())) {
                    // "NO_USER", in any letter case, means no existing account: loading is hidden
                    // and the activity asks for a phone number, which leads to selfRegister. Any
                    // other result is treated as an existing user and reported as FINDBACK with
                    // the name and ID number.
                    if (response.getResult().equalsIgnoreCase("NO_USER")) {
                        activity.hideLoading();
                        activity.showPhoneInput();
                    } else {
                        callback.onSuccess(ActivateType.FINDBACK, userName, idCard);
                    }
                } else {
                    callback.onFailure(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * 拉取应用配置信息
     */
    public void fetchAppConfig() {
        GetAppConfigRequest request = new GetAppConfigRequest();
        request.setAppId(appId);
        // Entry step of the flow: on success, the server's app config is passed to the activity to
        // start OCR.
        HttpClient.sendRequest(this.activity, "m2/getappconfig", request, GetAppConfigResponse.class, new ResponseListener<GetAppConfigResponse>() {
            @Override
            public void onSuccess(GetAppConfigResponse response) {
                if ("0".equals(response.getErrCode())) {
                    activity.hideLoading();
                    activity.startOcr(response.getAppConfig());
                } else {
                    callback.onFailure(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * 用户注册
     */
    public void selfRegister(String phone) {
        // Builds the registration from the fields captured in submitUserInfo plus the phone number
        // given here.
        SelfRegRequest request = new SelfRegRequest();
        request.setAppId(appId);

        SelfRegUserInfo userInfo = new SelfRegUserInfo();
        userInfo.setName(userName);
        userInfo.setMobile(phone);
        userInfo.setIdCardType("SF");
        userInfo.setIdCard(idCard);
        userInfo.setIdCardPositivePicture(frontFileId);
        userInfo.setIdCardNegtivePicture(backFileId);
        request.setUserInfo(userInfo);

        HttpClient.sendRequest(activity, "m2/selfreg", request, SelfRegResponse.class, new ResponseListener<SelfRegResponse>() {
            @Override
            public void onSuccess(SelfRegResponse response) {
                if ("0".equals(response.getErrCode())) {
                    // The auth code is placed into a fixed JSON template without escaping: code
                    // "X1" gives {"version":"2.0","operType":"ActiveUser","data":"X1"}.
                    String authCodeData = "{\"version\":\"2.0\",\"operType\":\"ActiveUser\",\"data\":\"" + response.getAuthCode() + "\"}";
                    // For REGISTER the payload takes the second argument and the third is null,
                    // whereas FINDBACK passes the name and ID number.
                    callback.onSuccess(ActivateType.REGISTER, authCodeData, null);
                } else {
                    callback.onFailure(response.getErrCode(), response.getErrMsg());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * 提交用户信息
     */
    public void submitUserInfo(final Map<String, String> userInfo) {
        activity.showLoading();
        // The map keys must match those the OCR step supplies; a missing key leaves the matching
        // field null.
        idCard = userInfo.get("USER_ID_CARD_NUMBER");
        userName = userInfo.get("USER_NAME");
        idCardImage = userInfo.get("USER_ID_CARD_HEAD_IMGBASE64");
        try {
            // Fixed file names in the app's files directory, so each call overwrites the previous
            // images.
            String infoSideFileName = activity.getFilesDir().getPath() + "/TEMP_USER_IDCARD_INFOSIDE.jpg";
            String emblemSideFileName = activity.getFilesDir().getPath() + "/TEMP_USER_IDCARD_FLAGSIDE.jpg";
            FileUtils.writeFile(Base64Utils.decode(userInfo.get("USER_ID_CARD_INFOSIDE_IMGBASE64")), infoSideFileName);
            FileUtils.writeFile(Base64Utils.decode(userInfo.get("USER_ID_CARD_FLAGSIDE_IMGBASE64")), emblemSideFileName);
            // Images are adjusted in place by path before upload, so the uploaded files are the
            // adjusted ones.
            ImageUtils.adjustImage(infoSideFileName);
            ImageUtils.adjustImage(emblemSideFileName);

            // Uploads run one after another: the back side is sent only after the front side's
            // file id is stored, and uploadIdCardInfo runs only after both ids are known.
            HttpClient.uploadFile(activity, "m2/uploadfile", infoSideFileName, UploadIDPicResponse.class, new ResponseListener<UploadIDPicResponse>() {
                @Override
                public void onSuccess(UploadIDPicResponse response) {
                    if (response.getErrCode().equalsIgnoreCase("0")) {
                        frontFileId = response.getFileId();

                        HttpClient.uploadFile(activity, "m2/uploadfile", emblemSideFileName, UploadIDPicResponse.class, new ResponseListener<UploadIDPicResponse>() {
                            @Override
                            public void onSuccess(UploadIDPicResponse response) {
                                if (response.getErrCode().equalsIgnoreCase("0")) {
                                    backFileId = response.getFileId();
                                    uploadIdCardInfo();
                                } else {
                                    callback.onFailure(response.getErrCode(), response.getErrMsg());
                                }
                            }

                            @Override
                            public void onFailure(String code, String msg) {
                                callback.onFailure(code, msg);
                            }
                        });
                    } else {
                        callback.onFailure(response.getErrCode(), response.getErrMsg());
                    }
                }

                @Override
                public void onFailure(String code, String msg) {
                    callback.onFailure(code, msg);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while decoding, writing or adjusting the images are reported as
            // "0x12200000" with the exception's message.
            callback.onFailure("0x12200000", e.getMessage());
        }
    }
}
