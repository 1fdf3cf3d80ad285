/*
 * Registers a device user with an activation code and, when a PIN is known, creates co-generated
 * keys and obtains certificates. registerWithAuthCode or registerWithUserInfo decodes the code,
 * registers, and keeps the returned registration data and certificate policies in fields.
 * generateKeys then makes a random secret for each COORDINATION policy, derives a client secret
 * from the device id, that secret and the PIN, and sends these to genkey. requestCert signs the
 * returned key parameters and posts them to reqcert, and saveCertificates writes user data,
 * certificates and secrets to the local database before a result goes to the activity. Without a
 * PIN at construction the flow stops at onRegistered, so generateKeys must later be called with
 * the PIN, after a successful registration.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.bean.CossReqCertResult;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.CossQRContent;
import cn.org.bjca.signet.coss.impl.bean.CossQrIdContent;
import cn.org.bjca.signet.coss.impl.bean.protocol.CertPolicy;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossAppPolicy;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossGenKeyRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossGenKeyResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossRegWithUserInfoRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossRegwithAuthCodeRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.GenKeyData;
import cn.org.bjca.signet.coss.impl.bean.protocol.GenKeyParams;
import cn.org.bjca.signet.coss.impl.bean.protocol.RegWithAuthCodeData;
import cn.org.bjca.signet.coss.impl.bean.protocol.RegWithAuthCodeResponse;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CertUtil;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.JsonUtil2;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.unify.app.utils.AndroidUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 激活码注册、协同生成密钥并申请证书
 */
public class CertRegistration {

    private SignetCossApiActivity activity;
    private List<CertPolicy> certPolicies;
    private final String appId;

    private String activationCode;
    private RegWithAuthCodeData registerData;
    private String userPin;
    /**
     * Set to true when a non-empty PIN is given at construction. It makes a successful
     * registration go straight into key generation instead of stopping at onRegistered.
     */
    private boolean keyRegenerate = false;

    /**
     * Device identifier used as the imei in both registration requests and as the first input to
     * every key derivation.
     */
    private String deviceId;

    public CertRegistration(SignetCossApiActivity activity, String activationCode, String userPin) {
        activity.showLoading();
        this.activity = activity;
        this.activationCode = activationCode;
        this.userPin = userPin;
        this.appId = CossApiCore.getInstance().getAppId();
        if (!TextUtils.isEmpty(userPin)) {
            this.keyRegenerate = true;
        }
        try {
            this.deviceId = DeviceInfoUtil.getDeviceId(activity);
        } catch (PkiException e) {
            e.printStackTrace();
            this.activity.returnError("0x12200000", e.getMessage());
        }
    }

    /**
     * Reached only from the genkey success callback. The server's data string is parsed as a JSON
     * list of key parameters. For each one, the HMAC key is derived again from the device id, the
     * random secret kept for the same policy id, and the PIN, exactly as in generateKeys, and it
     * signs the server's sign parameter together with its hash.
     */
    private void requestCert(final HashMap<String, byte[]> clientSecretSchemeKeys, final GenKeyData genKeyData) {
        Gson gson = new Gson();
        List<GenKeyParams> genKeyParams = gson.fromJson(genKeyData.getData(), new TypeToken<List<GenKeyParams>>() {
        }.getType());
        try {
            for (GenKeyParams genKeyParam : genKeyParams) {
                byte[] hmacKey = CryptoUtil.deriveKey(deviceId.getBytes(),
                        clientSecretSchemeKeys.get(genKeyParam.getId()), userPin.getBytes(), "2");
                byte[][] signature = CryptoUtil.sign(Base64.decode(genKeyParam.getSignParam(), Base64.NO_WRAP),
                        hmacKey, Base64.decode(genKeyParam.getHash(), Base64.NO_WRAP));
                // The three signature parts are each Base64 encoded without line breaks and joined
                // with semicolons, in the form "a;b;c", to make the clientSign value.
                genKeyParam.setClientSign(Base64.encodeToString(signature[0], Base64.NO_WRAP)
                        + ";" + Base64.encodeToString(signature[1], Base64.NO_WRAP)
                        + ";" + Base64.encodeToString(signature[2], Base64.NO_WRAP));
            }
        } catch (Exception e) {
            // If any parameter fails to parse or sign, the flow ends with a generic error and
            // nothing is sent to reqcert.
            e.printStackTrace();
            this.activity.returnError("0x12200000", e.getMessage());
            return;
        }

        CossGenKeyRequest request = new CossGenKeyRequest();
        request.setData(JsonUtil2.toJson(genKeyParams));
        // The access token from registration authorizes reqcert, just as it authorizes genkey.
        request.setAccessToken(registerData.getAccessToken());
        ApiClient.sendRequest(activity, "/mobile/v1/reqcert", request, CossGenKeyResponse.class,
                new ApiCallback<CossGenKeyResponse>() {
                    @Override
                    public void onSuccess(CossGenKeyResponse response) {
                        int status = response.getStatus();
                        if (status == 200) {
                            // The response data holds a JSON list of key parameters, each carrying
                            // an issued certificate and its status per policy id. An empty list is
                            // treated as malformed server data.
                            List<GenKeyParams> certParams = JsonUtil2.fromJsonList(response.getData().getData(), GenKeyParams.class);
                            if (certParams.size() > 0) {
                                try {
                                    // The keyId stored is the one from the genkey response, not
                                    // from reqcert.
                                    saveCertificates(certParams, genKeyData.getKeyId(), clientSecretSchemeKeys);
                                } catch (CossException e) {
                                    e.printStackTrace();
                                    activity.returnError("0x12200000", e.getMessage());
                                }
                            } else {
                                activity.returnError("0x12200000", "服务端返回数据异常");
                            }
                        } else {
                            activity.returnError(String.valueOf(status), response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        activity.returnError(code, message);
                    }
                });

    }

    /**
     * Persists the registration under the msspId and appId pair. The record is inserted first,
     * then the phone, name, key id and algorithm version "2" are written as keyed entries on it.
     */
    private void saveCertificates(List<GenKeyParams> certParams, String keyId, HashMap<String, byte[]> clientSecretSchemeKeys) throws CossException {
        String msspId = registerData.getMsspId();
        CoreDataBaseDao dataDao = CoreDataBaseDao.getDaoInstance(activity);

        // 将用户信息存储到数据库中
        dataDao.insertMsspIDAndAppid(msspId, appId);
        dataDao.updateInfo(msspId, appId, "_USER_PHONE", registerData.getMobile());
        dataDao.updateInfo(msspId, appId, "_USER_NAME", registerData.getName());
        dataDao.updateInfo(msspId, appId, "_KEY_ID", keyId);
        dataDao.updateInfo(msspId, appId, "_ALGO_VERSION", "2");

        boolean isWaiting = false; //标识证书是否待生成
        // Each returned parameter is matched to its policy by id, and parameters without a
        // matching policy are skipped. The policy picks the storage keys. For example, algoPolicy
        // "sm2" with signType "SIGN" gives _SM2_SIGN_CERT and _SM2_SIGN_RANDOM. Any algorithm
        // other than SM2 is stored under RSA keys, and any type other than SIGN under AUTH keys.
        for (GenKeyParams certParam : certParams) {
            for (CertPolicy policy : certPolicies) {
                if (policy.getId().equals(certParam.getId())) {
                    boolean isSM2 = "SM2"
                            .equalsIgnoreCase(policy.getAlgoPolicy());
                    boolean isSign = "SIGN"
                            .equalsIgnoreCase(policy.getSignType());
                    String randomKey = "";
                    String certKey = "";
                    if (isSM2) {
                        if (isSign) {
                            randomKey = "_SM2_SIGN_RANDOM";
                            certKey = "_SM2_SIGN_CERT";
                        } else {
                            randomKey = "_SM2_AUTH_RANDOM";
                            certKey = "_SM2_AUTH_CERT";
                        }
                    } else {
                        if (isSign) {
                            randomKey = "_RSA_SIGN_RANDOM";
                            certKey = "_RSA_SIGN_CERT";
                        } else {
                            randomKey = "_RSA_AUTH_RANDOM";
                            certKey = "_RSA_AUTH_CERT";
                        }
                    }
                    String cert = certParam.getCert();
                    String certState = certParam.getCertStatus();
                    // A missing certificate or a WAITING status stores an empty certificate and
                    // marks the whole result as waiting, even if other certificates did arrive.
                    if (TextUtils.isEmpty(cert) || "WAITING".equals(certState)) {
                        dataDao.updateInfo(msspId, appId, certKey, "");
                        isWaiting = true;
                    } else {
                        dataDao.updateInfo(msspId, appId, certKey, cert);
                    }

                    // The random client secret for this policy is stored Base64 encoded next to
                    // its certificate, because it is one of the inputs to the key derivation.
                    dataDao.updateInfo(msspId, appId, randomKey,
                            Base64.encodeToString(clientSecretSchemeKeys.get(policy.getId()), Base64.NO_WRAP));
                }
            }
        }

        String resultCode = "";
        String resultMsg = "";
        // Waiting flags and cert state lists left from earlier for this msspId are cleared first,
        // so a fully issued registration leaves none of them behind.
        PreferenceUtil.remove(activity, "isWaiting_" + msspId);
        PreferenceUtil.remove(activity, "certStateList_" + msspId);
        CossReqCertResult result = new CossReqCertResult();
        // If any certificate is pending, the waiting flag and cert state 89003038 are saved, and
        // that code replaces the success code in the result.
        if (isWaiting) {
            PreferenceUtil.put(activity, "isWaiting_" + msspId, true);
            CertUtil.saveCertState(activity, msspId, "89003038");
            result.setCertState("89003038");
            resultCode = "89003038";
            resultMsg = "证书尚未生成,请等待证书导入";
        } else {
            resultCode = "0x00000000";
            resultMsg = "成功";
        }
        result.setErrCode(resultCode);
        result.setErrMsg(resultMsg);
        result.setMsspID(msspId);
        result.setName(registerData.getName());
        activity.returnResult(result);
    }

    /**
     * Accepts three forms: a JSON wrapper whose o field holds encrypted content, the encrypted
     * content itself, or a plain code. Decrypted content must be an ACTIVEUSER item, and its data
     * field is the activation code. Returns null for an empty o field or a type other than
     * ACTIVEUSER, which both callers report as a format error.
     */
    private String parseActivationCode(String qrCodeValue) {
        CossQRContent qrContent = JsonUtil2.fromJson(qrCodeValue, CossQRContent.class);
        if (qrContent != null) {
            String qrCodeO = qrContent.getO();
            if (!TextUtils.isEmpty(qrCodeO)) {
                CossQrIdContent qrIdContent = JsonUtil2.fromJson(
                        AndroidUtils.qrContentDecrypt(qrCodeO),
                        CossQrIdContent.class);
                if (qrIdContent != null && "ACTIVEUSER".equals(qrIdContent.getType())) {
                    return qrIdContent.getData();
                }
            }
        } else {
            CossQrIdContent qrIdContent = JsonUtil2.fromJson(AndroidUtils.qrContentDecrypt(qrCodeValue),
                    CossQrIdContent.class);
            // If the raw value does not decrypt and parse into the id content, it is taken to be a
            // plain activation code and returned unchanged.
            if (qrIdContent == null) {
                return qrCodeValue;
            }
            if ("ACTIVEUSER".equals(qrIdContent.getType())) {
                return qrIdContent.getData();
            }
        }
        return null;
    }

    /**
     * Registers with only the activation code and device details. On success it stores the
     * registration data and the parsed certificate policies, and it saves the raw policy JSON in
     * preferences under APP_POLICY.
     */
    public void registerWithAuthCode() {
        CossRegwithAuthCodeRequest request = new CossRegwithAuthCodeRequest();
        String newAuthCode = parseActivationCode(activationCode);
        if (TextUtils.isEmpty(newAuthCode)) {
            activity.returnError("0x12200001", "参数异常：激活码格式错误");
            return;
        }
        request.setAuthCode(newAuthCode);
        request.setAppId(appId);
        request.setImei(deviceId);
        // 主动设置客户端版本
        request.setAppVersion("2.1.1");
        request.setOsVersion(DeviceInfoUtil.getOSVersion());
        request.setDeviceName(DeviceInfoUtil.getName());
        request.setMobileID("");
        ApiClient.sendRequest(activity, "/mobile/v1/regwithauthcode",
                request, RegWithAuthCodeResponse.class, new ApiCallback<RegWithAuthCodeResponse>() {
                    @Override
                    public void onSuccess(RegWithAuthCodeResponse response) {
                        // Without a PIN, loading is hidden as soon as any response arrives,
                        // whatever its status. With a PIN it stays shown for the key generation
                        // that follows.
                        if (!keyRegenerate)
                            activity.hideLoading();
                        int status = response.getStatus();
                        if (status == 200) {
                            // registerData must be set before generateKeys runs, since both genkey
                            // and reqcert read its access token.
                            registerData = response.getData();
                            String policy = registerData.getPolicy();

                            CossAppPolicy cossAppPolicy = JsonUtil2.fromJson(policy, CossAppPolicy.class);
                            certPolicies = cossAppPolicy.getCertPolicys();
                            PreferenceUtil.put(activity, "APP_POLICY", policy);
                            if (keyRegenerate) {
                                generateKeys(userPin);
                            } else {
                                activity.onRegistered();
                            }
                        } else {
                            activity.returnError(String.valueOf(status), response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        activity.returnError(code, message);
                    }

                });
    }

    /**
     * Works like registerWithAuthCode, but also sends the user's name, id number and id type to
     * the identity-verifying endpoint, with app version 1.0. Here loading is hidden only on the
     * success path without a PIN.
     */
    public void registerWithUserInfo(String userName, String idNo, String idType) {
        activity.showLoading();
        CossRegWithUserInfoRequest request = new CossRegWithUserInfoRequest();
        String newAuthCode = parseActivationCode(activationCode);
        if (TextUtils.isEmpty(newAuthCode)) {
            activity.returnError("0x12200001", "参数异常：激活码格式错误");
            return;
        }
        request.setAuthCode(newAuthCode);
        request.setAppId(appId);
        request.setDeviceName(DeviceInfoUtil.getName());
        request.setImei(deviceId);
        request.setOsVersion(DeviceInfoUtil.getOSVersion());
        request.setUserName(userName);
        request.setIdNumber(idNo);
        request.setIdType(idType);
        // 主动设置客户端版本
        request.setAppVersion("1.0");
        ApiClient.sendRequest(activity,"/mobile/v1/regWithAuthCodeWithIdenVerify",
                request, RegWithAuthCodeResponse.class, new ApiCallback<RegWithAuthCodeResponse>() {
                    @Override
                    public void onSuccess(RegWithAuthCodeResponse response) {
                        int status = response.getStatus();
                        if (status == 200) {
                            registerData = response.getData();
                            String policy = registerData.getPolicy();

                            CossAppPolicy cossAppPolicy = JsonUtil2.fromJson(policy, CossAppPolicy.class);
                            certPolicies = cossAppPolicy.getCertPolicys();
                            PreferenceUtil.put(activity, "APP_POLICY", policy);
                            if (keyRegenerate) {
                                generateKeys(userPin);
                            } else {
                                activity.hideLoading();
                                activity.onRegistered();
                            }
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

    /**
     * Can be called directly with the PIN after onRegistered. It needs registerData and
     * certPolicies from a successful registration. The PIN replaces the stored one so that
     * requestCert derives the same HMAC keys.
     */
    public void generateKeys(String userPin) {
        this.userPin = userPin;
        activity.showLoading();
        final HashMap<String, byte[]> clientSecretSchemeKeys = new HashMap<>();
        CossGenKeyRequest request = new CossGenKeyRequest();
        List<GenKeyParams> params = new ArrayList<>();
        try {
            for (CertPolicy certPolicy : certPolicies) {
                // Only policies whose generation type is COORDINATION, in any letter case, get a
                // key part; all other policies are left out of the request.
                if (certPolicy.getCertGenType().equalsIgnoreCase("COORDINATION")) {
                    GenKeyParams genKeyParams = new GenKeyParams();
                    genKeyParams.setId(certPolicy.getId());
                    // A fresh 32-byte random secret is made for each policy and kept in memory by
                    // policy id. requestCert and saveCertificates both read this same map.
                    byte[] clientSecretSchemeKey = CryptoUtil.randomBytes(32);
                    clientSecretSchemeKeys.put(certPolicy.getId(), clientSecretSchemeKey);
                    byte[] hmacKey = CryptoUtil.deriveKey(deviceId.getBytes(),
                            clientSecretSchemeKey,
                            userPin.getBytes(), "2");
                    // Only the value derived from the HMAC key is sent, Base64 encoded. The random
                    // secret and the PIN are not part of the request.
                    genKeyParams.setClientSecret(Base64.encodeToString(CryptoUtil.deriveClientSecret(hmacKey), Base64.NO_WRAP));
                    params.add(genKeyParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.returnError("0x12200000", e.getMessage());
            return;
        }
        request.setData(JsonUtil2.toJson(params));
        request.setAccessToken(registerData.getAccessToken());
        ApiClient.sendRequest(activity, "/mobile/v1/genkey",
                request, CossGenKeyResponse.class,
                new ApiCallback<CossGenKeyResponse>() {
                    @Override
                    public void onSuccess(CossGenKeyResponse response) {
                        int status = response.getStatus();
                        if (status == 200) {
                            // The genkey response data carries the key id and the key parameter
                            // list that requestCert signs.
                            requestCert(clientSecretSchemeKeys,
                                    response.getData());
                        } else {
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
