/*
 * Runs a chained certificate-renewal exchange with a server for an activity. authenticate() posts
 * device and key identifiers. A 200 reply leads to ensureSecret, which gets the user secret if
 * none was given. confirmSignature then signs the server's job with the stored random and posts
 * it. The signConfirm reply supplies certificate policies and an access token, which generateKeys
 * and submitCertRequest use to create coordinated keys and request certificates. storeCerts saves
 * the results through the DAO before FlowCallback.onComplete. Each failing step ends the chain
 * through callback.onError, and later steps read the userSecret and certPolicies fields that
 * earlier steps set.
 */
package cn.org.bjca.signet.coss.impl.sign;

import android.text.TextUtils;
import android.util.Base64;

import cn.org.bjca.gaia.assemb.exception.PkiException;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;
import cn.org.bjca.signet.coss.impl.callback.FlowCallback;
import cn.org.bjca.signet.coss.impl.callback.SecretCallback;
import cn.org.bjca.signet.coss.impl.activity.SignetCossApiActivity;
import cn.org.bjca.signet.coss.impl.bean.protocol.AuthenticationData;
import cn.org.bjca.signet.coss.impl.bean.protocol.AuthenticationRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.AuthenticationResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.CertPolicy;
import cn.org.bjca.signet.coss.impl.bean.protocol.ConfirmRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossAppPolicy;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossGenKeyRequest;
import cn.org.bjca.signet.coss.impl.bean.protocol.CossGenKeyResponse;
import cn.org.bjca.signet.coss.impl.bean.protocol.GenKeyData;
import cn.org.bjca.signet.coss.impl.bean.protocol.GenKeyParams;
import cn.org.bjca.signet.coss.impl.bean.protocol.RegWithAuthCodeData;
import cn.org.bjca.signet.coss.impl.bean.protocol.RegWithAuthCodeResponse;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;
import cn.org.bjca.signet.coss.impl.exception.CossException;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;
import cn.org.bjca.signet.coss.impl.utils.CryptoUtil;
import cn.org.bjca.signet.coss.impl.utils.DeviceInfoUtil;
import cn.org.bjca.signet.coss.impl.utils.DialogUtil2;
import cn.org.bjca.signet.coss.impl.utils.DigestUtil;
import cn.org.bjca.signet.coss.impl.utils.JsonUtil2;
import cn.org.bjca.signet.coss.impl.utils.PreferenceUtil;
import cn.org.bjca.signet.coss.impl.utils.SecretUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CertFlow {

    private SignetCossApiActivity activity;
    private String msspId;
    /**
     * May be empty at construction; ensureSecret then fills it before any key derivation calls
     * getBytes on it.
     */
    private String userSecret;
	private String appId;
    private CoreDataBaseDao dao;
    /**
     * Read once in the constructor. confirmSignature derives the existing key with it, while new
     * keys use "2"; the DAO update in storeCerts does not change this field.
     */
    private final String algoVersion;
    /**
     * Set only from the signConfirm response; generateKeys and storeCerts iterate it, so that
     * response must arrive before either runs.
     */
    private ArrayList<CertPolicy> certPolicies;
    private FlowCallback callback;
    private String deviceId;

    /**
     * Shows loading at once. If the device id can't be read, the error goes to callback.onError
     * but the constructor still returns, and deviceId stays null.
     */
    public CertFlow(SignetCossApiActivity activity, String msspId, String userSecret, FlowCallback callback) {
        activity.showLoading();
        this.activity = activity;
        this.msspId = msspId;
        this.userSecret = userSecret;
        this.callback = callback;
		this.appId = CossApiCore.getInstance().getAppId();
        this.dao = CoreDataBaseDao.getDaoInstance(activity);
		// DAO entries are keyed by msspId, appId and a name string such as "_ALGO_VERSION"; later
		// methods read and write the same names.
		this.algoVersion = dao.getInfo(msspId, appId, "_ALGO_VERSION");
        try {
            this.deviceId = DeviceInfoUtil.getDeviceId(activity);
        } catch (PkiException e) {
            e.printStackTrace();
            callback.onError("0x12200000", e.getMessage());
        }
    }

    public void authenticate() {
        AuthenticationRequest req = new AuthenticationRequest();
        req.setMsspId(msspId);
        req.setKeyId(dao.getInfo(msspId, appId, "_KEY_ID"));
        req.setImei(deviceId);
        req.setOsVersion(DeviceInfoUtil.getOSVersion());
        req.setAppVersion("1.0");
        req.setDeviceName(DeviceInfoUtil.getName());
		req.setAppId(appId);
        ApiClient.sendRequest(activity, "/mobile/v1/authentication", req, AuthenticationResponse.class, new ApiCallback<AuthenticationResponse>() {
            @Override
            public void onSuccess(AuthenticationResponse result) {
				int retCode = result.getStatus();
				if(retCode == 200) {
					ensureSecret(result.getData());
				} else if(retCode == 89004041) {
                     callback.onError("89004041", "证书过期超过一个月，请去重新下载证书");
				} else {
					callback.onError(String.valueOf(retCode), result.getMessage());
				}
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                callback.onError(errCode, errMsg);
            }
        });
    }

    /**
     * Makes sure userSecret is set and then hands the authentication data to confirmSignature.
     * When a secret is needed, each path (PIN input, SecretUtil decryption, or fallback to the PIN
     * dialog) ends in confirmSignature, cancellation (0x11000001) or an error.
     */
    private void ensureSecret(final AuthenticationData data) {
        if(TextUtils.isEmpty(userSecret)) {
	        // Hidden so the dialog can be seen; confirmSignature shows loading again once a secret
	        // arrives.
	        this.activity.hideLoading();
	        final String fingerIv = dao.getInfo(msspId, appId, "_FINGER_IV");
			// Without a stored _FINGER_IV only the PIN dialog is offered. With one,
			// SecretUtil is asked first and the user can still switch to the PIN dialog.
			if(TextUtils.isEmpty(fingerIv)) {
				DialogUtil2.showPinDialog(activity, new DialogUtil2.InputCallback() {
					@Override
					public void onCancel() {
						callback.onError("0x11000001", "用户取消操作");
					}

					@Override
					public void onInput(String secret) {
						userSecret = secret;
						confirmSignature(data);
					}
				});
			} else {
				SecretUtil.decryptPin(activity, msspId, new SecretCallback(){
					@Override
					public void onCancel() {
						callback.onError("0x11000001", "用户取消操作");
					}

					@Override
					public void onPinDecrypted(String secret){
						userSecret = secret;
						confirmSignature(data);
					}

					@Override
					public void onFallback(){
						DialogUtil2.showPinDialog(activity, new DialogUtil2.InputCallback() {
							@Override
							public void onCancel() {
								callback.onError("0x11000001", "用户取消操作");
							}

							@Override
							public void onInput(String secret) {
								userSecret = secret;
								confirmSignature(data);
							}
						});
					}

					@Override
					public void onError(String errMsg){
						callback.onError("0x12200000", errMsg);
					}
				});
			}
        } else {
            // A secret passed to the constructor skips all prompting.
            confirmSignature(data);
        }
    }

    /**
     * Builds one client secret per coordinated policy and posts the list to /mobile/v1/genkey. A
     * 200 reply continues in submitCertRequest with the same token and randoms.
     */
    public void generateKeys(final String accessToken) {
		final HashMap<String, byte[]> randomMap = new HashMap<>();
        CossGenKeyRequest req = new CossGenKeyRequest();
        List<GenKeyParams> list = new ArrayList<>();
        try {
	        for (CertPolicy policy: certPolicies) {
		        // Policies of other generation types are skipped, so the posted list can be empty.
		        if(!policy.getCertGenType().equalsIgnoreCase("COORDINATION")) continue;

		        GenKeyParams param = new GenKeyParams();
		        param.setId(policy.getId());
		        // 32 fresh random bytes per policy, kept under the policy id so submitCertRequest
		        // and storeCerts can re-derive and store the same key.
		        byte[] randomparis = CryptoUtil.randomBytes(32);
		        randomMap.put(policy.getId(), randomparis);
		        // New keys always use version "2", unlike confirmSignature, which uses the stored
		        // algoVersion.
		        byte[] keyValue = CryptoUtil.deriveKey(deviceId.getBytes(), randomparis, userSecret.getBytes(), "2");
		        byte[] clientSecret = CryptoUtil.deriveClientSecret(keyValue);
		        param.setClientSecret(Base64.encodeToString(clientSecret, Base64.NO_WRAP));
		        list.add(param);
	        }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError("0x12200000", e.getMessage());
            return;
        }
        req.setData(JsonUtil2.toJson(list));
        req.setAccessToken(accessToken);
        ApiClient.sendRequest(activity, "/mobile/v1/genkey", req, CossGenKeyResponse.class, new ApiCallback<CossGenKeyResponse>() {
            @Override
            public void onSuccess(CossGenKeyResponse result) {
                int retCode = result.getStatus();
                if(retCode == 200) {
					submitCertRequest(accessToken, randomMap, result.getData());
                } else {
                    callback.onError(String.valueOf(retCode), result.getMessage());
                }
            }

            @Override
            public void onFailure(String errCode, String errMsg) {
                callback.onError(errCode, errMsg);
            }
        });
    }

	/**
	 * Signs each server-supplied sign parameter and hash with the key re-derived from that
	 * policy's random. It then posts the signed list to /mobile/v1/reqcert and passes the returned
	 * certificates to storeCerts.
	 */
	private void submitCertRequest(String accessToken, HashMap<String, byte[]> randomMap, GenKeyData keyData){
		CossGenKeyRequest certReq = new CossGenKeyRequest();
		List<GenKeyParams> certList = JsonUtil2.fromJsonList(keyData.getData(), GenKeyParams.class);
		try {
			for (GenKeyParams param: certList) {
				// Looks up the random by the id the server echoed back, so each returned id must
				// be one that generateKeys sent.
				byte[] randomparis = randomMap.get(param.getId());
				byte[] keyValue = CryptoUtil.deriveKey(deviceId.getBytes(), randomparis, userSecret.getBytes(), "2");
				byte[] signParam = Base64.decode(param.getSignParam(), Base64.NO_WRAP);
				byte[] hash = Base64.decode(param.getHash(), Base64.NO_WRAP);
				byte[][] sign = CryptoUtil.sign(signParam, keyValue, hash);
				// The three signature parts are joined as Base64 with ";", for example
				// "AAA=;BBB=;CCC=".
				String base64Sign = Base64.encodeToString(sign[0], Base64.NO_WRAP) + ";"
						+ Base64.encodeToString(sign[1], Base64.NO_WRAP) + ";"
						+ Base64.encodeToString(sign[2], Base64.NO_WRAP);
				param.setClientSign(base64Sign);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onError("0x12200000", e.getMessage());
			return;
		}
		certReq.setData(JsonUtil2.toJson(certList));
		certReq.setAccessToken(accessToken);
		ApiClient.sendRequest(activity, "/mobile/v1/reqcert", certReq, CossGenKeyResponse.class, new ApiCallback<CossGenKeyResponse>(){
			@Override
			public void onSuccess(CossGenKeyResponse result){
				int retCode = result.getStatus();
				if(retCode == 200) {
					List<GenKeyParams> params = JsonUtil2.fromJsonList(result.getData().getData(), GenKeyParams.class);
					// An empty certificate list counts as a malformed reply rather than success.
					if(params.size() > 0) {
						try {
							// The key id comes from the genkey reply, not the reqcert reply.
							storeCerts(params, keyData.getKeyId(), randomMap);
						} catch (CossException e) {
							e.printStackTrace();
							callback.onError("0x12200000", e.getMessage());
						}
					} else {
						callback.onError("0x12200000", "服务端返回数据异常");
					}
				} else {
					callback.onError(String.valueOf(retCode), result.getMessage());
				}
			}

			@Override
			public void onFailure(String errCode, String errMsg){
				callback.onError(errCode, errMsg);
			}
		});
	}

    /**
     * For each returned entry whose id matches a policy, writes the certificate and its random
     * under names chosen by algorithm and sign type. It then reports whether any certificate is
     * still pending.
     */
    private void storeCerts(List<GenKeyParams> list, String keyId, HashMap<String, byte[]> randomMap) throws CossException {
		boolean isWaiting = false;
        for (GenKeyParams param: list) {
            for (CertPolicy policy: certPolicies) {
                if(policy.getId().equals(param.getId())){
                    // Any algorithm other than SM2 is stored under RSA names, and any sign type
                    // other than SIGN under AUTH names.
                    boolean isSm2 = "SM2".equalsIgnoreCase(policy.getAlgoPolicy());
                    boolean isSignType = "SIGN".equalsIgnoreCase(policy.getSignType());
					String rkey, ckey;
					if(isSm2) {
						rkey = isSignType? "_SM2_SIGN_RANDOM" : "_SM2_AUTH_RANDOM";
						ckey = isSignType? "_SM2_SIGN_CERT" : "_SM2_AUTH_CERT";
					} else {
						rkey = isSignType? "_RSA_SIGN_RANDOM" : "_RSA_AUTH_RANDOM";
						ckey = isSignType? "_RSA_SIGN_CERT" : "_RSA_AUTH_CERT";
					}
	                String cert = param.getCert();
					String certStatus = param.getCertStatus();
	                // A pending or missing certificate is stored as "", but its random is still
	                // saved so the key can be re-derived later.
	                if(TextUtils.isEmpty(cert) || "WAITING".equals(certStatus)) {
						cert = "";
			            isWaiting = true;
		            }
		            dao.updateInfo(msspId, appId, ckey, cert);
					dao.updateInfo(msspId, appId, rkey, Base64.encodeToString(randomMap.get(policy.getId()), Base64.NO_WRAP));
					// Written once per matching entry; each write stores the same key id.
					dao.updateInfo(msspId, appId, "_KEY_ID", keyId);
                }
            }
        }
		// New keys are always derived with version "2"
		if("1".equals(algoVersion)) {
			dao.updateInfo(msspId, appId, "_ALGO_VERSION", "2");
		}
		if(isWaiting) {
			// The "isWaiting_" + msspId preference records that at least one certificate is still
			// pending, and onComplete(true) reports the same.
			PreferenceUtil.put(activity, "isWaiting_" + msspId, true);
			callback.onComplete(true);
		} else {
			callback.onComplete(false);
		}
    }

    /**
     * Signs the server's job with the stored certificate key and posts it to
     * /mobile/v1/signConfirm. On success it takes the new policies and access token and starts
     * generateKeys.
     */
    private void confirmSignature(AuthenticationData data) {
	    activity.showLoading();
	    // Upper-cased before matching, and RSA is checked first, so "sm2" maps to SM2 names and a
	    // policy naming both maps to RSA.
	    String policy = data.getAlgoPolicy().toUpperCase().trim();
	    // Only "AUTH" selects the auth names; any other sign type uses the sign names.
	    boolean isAuthType = "AUTH".equalsIgnoreCase(data.getSignType());
	    String ckeyName = "", rkeyName = "";
	    if(policy.contains("RSA")) {
		    ckeyName = isAuthType? "_RSA_AUTH_CERT" : "_RSA_SIGN_CERT";
			rkeyName = isAuthType? "_RSA_AUTH_RANDOM" : "_RSA_SIGN_RANDOM";
	    } else if (policy.contains("SM2")) {
		    ckeyName = isAuthType? "_SM2_AUTH_CERT" : "_SM2_SIGN_CERT";
		    rkeyName = isAuthType? "_SM2_AUTH_RANDOM" : "_SM2_SIGN_RANDOM";
	    }
	    // The random was stored Base64-encoded by storeCerts, so it is decoded the same way.
	    byte[] random = Base64.decode(dao.getInfo(msspId, appId, rkeyName), Base64.NO_WRAP);
	    byte[] toBeSign = Base64.decode(data.getWaitSignJobHash(), Base64.NO_WRAP);
	    byte[] signParams = Base64.decode(data.getSignParame(), Base64.NO_WRAP);
	    String confirmetext;
	    try {
		    // Uses algoVersion because the stored random was last used with that version; a key
		    // stored as "1" is derived with "1" here.
		    byte[] PWDRandomFactor = CryptoUtil.deriveKey(deviceId.getBytes(), random, userSecret.getBytes(), algoVersion);
		    byte[][] result;
		    // For CLEAR_DATA, DigestUtil hashes the job data together with the stored certificate
		    // before signing; otherwise the job hash from the server is signed as is.
		    if("CLEAR_DATA".equalsIgnoreCase(data.getDataType())) {
			    String cert = dao.getInfo(msspId, appId, ckeyName);
			    byte[] hashData = DigestUtil.digest(cert, toBeSign);
			    result = CryptoUtil.sign(signParams, PWDRandomFactor, hashData);
		    } else {
			    result = CryptoUtil.sign(signParams, PWDRandomFactor, toBeSign);
		    }
		    confirmetext = Base64.encodeToString(result[0], Base64.NO_WRAP) + ";"
				    + Base64.encodeToString(result[1], Base64.NO_WRAP) + ";"
				    + Base64.encodeToString(result[2], Base64.NO_WRAP);
	    } catch (Exception e) {
		    e.printStackTrace();
		    callback.onError("0x12200000", e.getMessage());
		    return;
	    }
	    ConfirmRequest confirmReq = new ConfirmRequest();
	    confirmReq.setKeyId(dao.getInfo(msspId, appId, "_KEY_ID"));
	    confirmReq.setSignature(confirmetext);
	    confirmReq.setSignJobId(data.getSignJobId());
	    confirmReq.setVersion("2.0");
	    ApiClient.sendRequest(activity, "/mobile/v1/signConfirm", confirmReq, RegWithAuthCodeResponse.class, new ApiCallback<RegWithAuthCodeResponse>() {
		    @Override
		    public void onSuccess(RegWithAuthCodeResponse result) {
			    int retCode = result.getStatus();
			    if(retCode == 200) {
				    RegWithAuthCodeData data = result.getData();
				    CossAppPolicy appPolicy = JsonUtil2.fromJson(data.getPolicy(), CossAppPolicy.class);
				    // Must be set before generateKeys runs, because generateKeys iterates it.
				    certPolicies = appPolicy.getCertPolicys();
				    generateKeys(data.getAccessToken());
			    } else {
				    callback.onError(String.valueOf(retCode), result.getMessage());
			    }
		    }

		    @Override
		    public void onFailure(String errCode, String errMsg) {
			    callback.onError(errCode, errMsg);
		    }
	    });
    }
}
