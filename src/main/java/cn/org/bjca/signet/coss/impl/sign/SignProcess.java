/*
 * Runs one signing job for the activity. begin() logs in through UserLoginTask and stores the
 * cert-state flag and access token. It then either asks the activity for a signature image
 * (request code 7) or calls initSign directly. initSign normalises the job ID, posts it to the
 * sign-init endpoint and passes the returned scheme data to ensurePin, which gets a PIN from the
 * field, a PIN dialog or SecretUtil decryption. finishSign derives a key from the device ID, a
 * stored random value and the PIN, signs locally, and posts the three-part client signature to
 * sign-finish. sendResult then returns the server signature with the stored cert. The fields are
 * shared across asynchronous callbacks, so pin, accessToken and signJobId must be set before the
 * step that reads them.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.bean.CossSignPinResult;
import cn.org.bjca.signet.coss.bean.CossSignResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.CossQRContent;
import cn.org.bjca.signet.coss.impl.bean.CossQrIdContent;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignFinishRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignFinishResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignInitData;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignInitRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossSignInitResponse;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.LoginCallback;
import cn.org.bjca.signet.coss.impl.callback.SecretCallback;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.DigestUtil;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;
import cn.org.bjca.signet.coss.impl.utils.JsonUtil2;
import cn.org.bjca.signet.coss.impl.utils.SecretUtil;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

public class SignProcess {

    private SignetCossApiActivity activity;

    private String deviceId;
    private String appId;
    private String msspId;
    /**
     * Holds either an "SD_" ID or QR content; initSign overwrites it with the parsed ID, which
     * finishSign and fillResult then reuse.
     */
    private String signJobId;
    /**
     * Null or empty means the user must supply a PIN; ensurePin replaces it with the entered or
     * decrypted PIN before finishSign reads it.
     */
    private String pin;

    /**
     * Set by the login callback and sent only with sign-init; sign-finish uses the "_TOKEN" value
     * stored in the database instead.
     */
    private String accessToken;

    /**
     * Set by login and attached to every error sent through reportError and to a successful
     * result.
     */
    private boolean certStateFlag = false;

    private CoreDataBaseDao dataBaseDao;


    public SignProcess(SignetCossApiActivity activity, String msspId, String signJobId, String pin) {

        activity.showLoading();

        this.activity = activity;

        this.msspId = msspId;
        this.signJobId = signJobId;

        this.pin = pin;

        // appId together with msspId keys every database lookup in this class.
        this.appId = CossApiCore.getInstance().getAppId();

        dataBaseDao = CoreDataBaseDao.getDaoInstance(activity);

        // If the device ID cannot be read, the error is returned to the activity, but the
        // constructor still completes.
        try {

            deviceId = DeviceInfoUtil.getDeviceId(activity);

        } catch (PkiException e) {

            e.printStackTrace();

            activity.returnError("0x12200000", e.getMessage());

        }

    }

    public void begin() {

        new UserLoginTask(activity, msspId, new LoginCallback() {
            @Override
            public void onLoginError(String errCode, String errMsg) {
                activity.returnLoginError(errCode, errMsg);
            }

            @Override
            public void onLoginSuccess(boolean certStateFlag, String accessToken) {

                SignProcess.this.certStateFlag = certStateFlag;
                SignProcess.this.accessToken = accessToken;

                // Request code 7 stops here so the activity can collect a signature image;
                // startSign resumes the flow with it. Other codes pass an empty string, so no
                // image is attached.
                if (activity.requestCode == 7) {

                    activity.hideLoading();

                    activity.showSignImageInput("");

                } else {

                    initSign("");

                }

            }

            @Override
            public void onError(String errCode, String errMsg) {
                activity.returnError(errCode, errMsg);
            }
        }).start();

    }


    /**
     * Has three paths: a PIN already in the field goes straight to finishSign; without a stored
     * "_FINGER_IV" a PIN dialog is shown; otherwise SecretUtil decrypts the stored PIN, and its
     * fallback shows the same dialog. Every cancel maps to the same error code.
     */
    private void ensurePin(final CossSignInitData dataBean) {

        if (TextUtils.isEmpty(pin)) {// Activity传过来的PIN

            activity.hideLoading();// 关闭progress Dialog

            // A stored "_FINGER_IV" for this msspId and appId decides whether there is an
            // encrypted PIN to decrypt.
            String fingerIV = dataBaseDao.getInfo(msspId, appId, "_FINGER_IV");

            if (TextUtils.isEmpty(fingerIV)) {

                DialogUtil2.showPinDialog(activity, new DialogUtil2.InputCallback() {
                    @Override
                    public void onInput(String pin) {
                        SignProcess.this.pin = pin;
                        finishSign(dataBean);// 输入有效pin之后进行签名
                    }

                    @Override
                    public void onCancel() {
                        reportError("0x11000001", "用户取消操作");
                    }
                });

            } else {
                SecretUtil.decryptPin(activity, msspId, new SecretCallback() {
                    @Override
                    public void onPinDecrypted(String pin) {
                        SignProcess.this.pin = pin;
                        finishSign(dataBean);
                    }

                    @Override
                    public void onCancel() {
                        reportError("0x11000001", "用户取消操作");
                    }

                    @Override
                    public void onFallback() {
                        DialogUtil2.showPinDialog(activity, new DialogUtil2.InputCallback() {
                            @Override
                            public void onInput(String pin) {
                                SignProcess.this.pin = pin;
                                finishSign(dataBean);// 输入有效pin之后进行签名
                            }

                            @Override
                            public void onCancel() {
                                reportError("0x11000001", "用户取消操作");
                            }
                        });
                    }

                    @Override
                    public void onError(String errMsg) {
                        reportError("0x12200000", errMsg);
                    }
                });

            }


        } else {
            finishSign(dataBean);// 输入有效pin之后进行签名
        }

    }


    public void startSign(String imgBase64Str) {

        // Loading is shown again because begin hid it before the image input.
        activity.showLoading();

        initSign(imgBase64Str);
    }

    private void initSign(String imgBase64Str) {

        CossSignInitRequest request = new CossSignInitRequest();
        // The parsed value replaces the field; an "SD_" ID passes through unchanged, and an empty
        // result means the QR content could not be decrypted.
        signJobId = parseSignJobId(signJobId);
        if (TextUtils.isEmpty(signJobId)) {
            reportError("0x12200001", "参数异常：签名任务ID格式错误");
            return;
        }
        request.setSignJobId(signJobId);
        request.setAccessToken(accessToken);
        if (!TextUtils.isEmpty(imgBase64Str))
            request.setImage(imgBase64Str);

        ApiClient
                .sendRequest(
                        activity,
                        "/mobile/v1/signinit",
                        request,
                        CossSignInitResponse.class,
                        new ApiCallback<CossSignInitResponse>() {

                            @Override
                            public void onSuccess(CossSignInitResponse response) {
                                int status = response.getStatus();
                                // Only status 200 continues to PIN handling; any other status
                                // becomes the error code as text, so 401 is reported as "401".
                                if (status == 200) {// 返回成功
                                    ensurePin(response.getData());// 签名方案数据
                                } else {
                                    reportError(String.valueOf(status), response.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(String errCode, String errMsg) {
                                reportError(errCode, errMsg);
                            }

                        });


    }


    private void finishSign(final CossSignInitData signInitData) {

        activity.showLoading();

        CossSignFinishRequest request = new CossSignFinishRequest();


        // The policy is upper-cased, so matching ignores case. RSA is tested first, so a policy
        // containing both names selects the RSA keys.
        String algoPolicy = signInitData.getAlgoPolicy().toUpperCase().trim();
        // Any case of "AUTH" selects the AUTH entries, otherwise SIGN is used; for example, policy
        // "sm2" with type "auth" reads "_SM2_AUTH_CERT" and "_SM2_AUTH_RANDOM".
        boolean auth = ("AUTH".equalsIgnoreCase(signInitData.getSignType()));

        String certKey = "";
        String randomKey = "";
        if (algoPolicy.contains("RSA")) {
            certKey = auth ? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
            randomKey = auth ? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM";
        } else if (algoPolicy.contains("SM2")) {
            certKey = auth ? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
            randomKey = auth ? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";
        }
        final String cert = dataBaseDao.getInfo(msspId, appId, certKey);

        // The stored random value is Base64 without line wraps and becomes an input to deriveKey
        // below.
        byte[] random = Base64
                .decode(dataBaseDao.getInfo(msspId, appId, randomKey), Base64.NO_WRAP);

        byte[] data = Base64.decode(signInitData.getData(), Base64.NO_WRAP);

        byte[] param = Base64.decode(signInitData.getSignParame(),
                Base64.NO_WRAP);

        byte[][] backData;
        String clientSignature = null;
        try {
            String algoVersion = dataBaseDao.getInfo(msspId, appId,
                    "_ALGO_VERSION");
            // The key comes from the device ID bytes, the stored random value, the PIN bytes and
            // the stored "_ALGO_VERSION". For data type "CLEAR_DATA" the data first goes through
            // DigestUtil.digest with the cert; any other type is signed as received.
            backData = CryptoUtil.sign(param,
                    CryptoUtil.deriveKey(deviceId.getBytes(),
                            random, pin.getBytes(), algoVersion),
                    "CLEAR_DATA".equalsIgnoreCase(signInitData.getDataType()) ? DigestUtil.digest(
                            cert, data) : data);
            // The first three byte arrays from sign are each Base64-encoded and joined with ";",
            // giving a string of the form "a;b;c".
            clientSignature = Base64.encodeToString(backData[0],
                    Base64.NO_WRAP)
                    + ";"
                    + Base64.encodeToString(backData[1],
                    Base64.NO_WRAP)
                    + ";"
                    + Base64.encodeToString(backData[2],
                    Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();

            reportError("0x12200000", e.getMessage());

            // Returning here means sign-finish is never sent without a client signature.
            return;
        }

        request.setAccessToken(dataBaseDao.getInfo(msspId, appId, "_TOKEN"));
        request.setClientSignature(clientSignature);
        request.setSignJobId(signJobId);

        ApiClient
                .sendRequest(
                        activity,
                        "/mobile/v1/signfinish",
                        request,
                        CossSignFinishResponse.class,
                        new ApiCallback<CossSignFinishResponse>() {
                            @Override
                            public void onSuccess(
                                    CossSignFinishResponse finishResponse) {
                                int status = finishResponse.getStatus();
                                if (status == 200) {
                                    String signature = finishResponse.getData()
                                            .getSignature();

                                    // The cert chosen by the algorithm policy and sign type is
                                    // returned beside the server signature.
                                    sendResult(signature, cert);

                                } else {
                                    reportError(String.valueOf(status), finishResponse.getMessage());
                                }
                            }

                            @Override
                            public void onFailure(String errCode, String errMsg) {
                                reportError(errCode, errMsg);
                            }
                        });

    }


    /**
     * Reads reqCode from the launching intent's extras, not from activity.requestCode, which begin
     * uses.
     */
    private void sendResult(String signature, String cert) {

        Bundle bundle = activity.getIntent().getExtras();
        int reqCode = bundle.getInt("reqCode");

        CossSignResult signResult;
        // these request codes also hand the PIN back to the caller
        if (reqCode == 5 || reqCode == 7 || reqCode == 19) {
            CossSignPinResult result = new CossSignPinResult();
            signResult = result;
            // The result is filled through the base-type reference and the PIN is then set on the
            // same object.
            fillResult(signature, cert, signResult);
            result.setPin(pin);
        } else {
            signResult = new CossSignResult();
            fillResult(signature, cert, signResult);
        }

        activity.returnResult(signResult);

    }

    /**
     * Every error after login goes through here so it carries the cert-state flag; the constructor
     * and login callbacks call the activity directly.
     */
    private void reportError(String errCode, String errMsg) {
        activity.returnErrorWithCertState(errCode, errMsg, certStateFlag);
    }

    /**
     * The success code and message are fixed. The cert state is set only when the flag is true, so
     * otherwise it keeps the bean's default.
     */
    private void fillResult(String signature, String cert, CossSignResult signResult) {

        signResult.setErrCode("0x00000000");
        signResult.setErrMsg("成功");

        if (certStateFlag) {
            signResult.setCertState("0x82400001");
        }

        signResult.setCert(cert);
        signResult.setSignature(signature);
        signResult.setSignId(signJobId);

    }


    // IDs without the "SD_" prefix are taken from QR code content
    private String parseSignJobId(String signJobId) {
        if (signJobId.startsWith("SD_")) {
            return signJobId;
        } else {
            // When the string parses as CossQRContent, its O field replaces the ID before
            // decryption.
            CossQRContent cossQRCode = JsonUtil2.fromJson(signJobId, CossQRContent.class);
            if (cossQRCode != null) {
                signJobId = cossQRCode.getO();
            }

            // A null decryption result becomes "", which initSign reports as a job-ID format
            // error.
            signJobId = AndroidUtils.qrContentDecrypt(signJobId);
            if (signJobId != null) {
                // If the decrypted text parses as CossQrIdContent its data field is the job ID;
                // otherwise the decrypted text itself is returned.
                CossQrIdContent cossIdCode = JsonUtil2.fromJson(signJobId, CossQrIdContent.class);
                if (cossIdCode != null) {
                    signJobId = cossIdCode.getData();
                }
            } else {
                signJobId = "";
            }

            return signJobId;
        }
    }

}
