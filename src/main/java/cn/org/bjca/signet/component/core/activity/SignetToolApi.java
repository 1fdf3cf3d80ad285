/*
 * Static helpers that read per-user data from CertStore, the device id and certificate details,
 * and wrap each outcome in a result bean with an error code and message. Most store-backed methods
 * first call checkDataUpdate to migrate any legacy user-list preference, then checkAppId, which
 * copies APP_ID from the bundled config into preferences when it is absent. A failed config load
 * ends the call early with the exception's own code. Success always uses "0x00000000" and "成功";
 * general failures use "0x12200000" with the message prefixed by "异常:". analyzeCert and the two
 * deprecated crypto wrappers touch no stored state.
 */
package cn.org.bjca.signet.component.core.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.params.CoreApiConfigBean;
import cn.org.bjca.signet.component.core.bean.results.AnalyzeCertResult;
import cn.org.bjca.signet.component.core.bean.results.BioStatusResult;
import cn.org.bjca.signet.component.core.bean.results.EncryptEnvlopeResult;
import cn.org.bjca.signet.component.core.bean.results.GetCertResult;
import cn.org.bjca.signet.component.core.bean.results.GetDeviceIdResult;
import cn.org.bjca.signet.component.core.bean.results.GetUserListResult;
import cn.org.bjca.signet.component.core.bean.results.SignImageResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.exception.ConfigLoadException;
import cn.org.bjca.signet.component.core.enums.CertType;
import cn.org.bjca.signet.component.core.store.CertStore;
import cn.org.bjca.signet.component.core.util.DeviceUtils;
import cn.org.bjca.signet.component.core.util.CryptoUtils;
import cn.org.bjca.signet.component.core.util.JsonUtil2;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.Base64Utils;
import cn.org.bjca.signet.component.core.util.DeviceUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * sdk工具类
 */

public final class SignetToolApi {


    /**
     * 获取用户生物识别状态
     *
     * @param context Activity 上下文
     * @param userId  用户名
     * @return 生物识别状态结果
     */
    public static BioStatusResult getBioStatus(Context context, String userId) {
        // The store is read before the app-id check and without checkDataUpdate, unlike the other
        // store-backed methods.
        String keyIVStr = CertStore.getInstance(context).getValue(userId, "_FINGER_IV");
        BioStatusResult result = new BioStatusResult();
        try {
            checkAppId(context);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
            return result;
        }
        // Biometrics count as enabled only when a non-empty finger IV is stored for the user; a
        // missing or empty value gives false with the success code.
        result.setBioStatus(!TextUtils.isEmpty(keyIVStr));
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");

        return result;
    }

    /**
     * 获取设备唯一性标识
     *
     * @param context Activity 上下文
     * @return result 设备信息对象
     */
    public static GetDeviceIdResult getDeviceId(Context context) {
        // No checkAppId here, so a missing config file does not block this call; only the
        // device-id lookup can throw, and that maps to "0x12200000".
        checkDataUpdate(context);

        GetDeviceIdResult result = new GetDeviceIdResult();

        try {
            String deviceId = DeviceUtils.getDeviceId(context);
            String randomSeed = PrefUtil.getString(context, "KEY_SEED_RANDOM");
            // The returned id depends on whether the seed preference is set: with a seed, a device
            // id "abc" becomes "abcSIGNET_SDK2.1"; without one it stays "abc".
            if (!TextUtils.isEmpty(randomSeed)) {
                deviceId = deviceId + "SIGNET_SDK2.1";
            }
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
            result.setDeviceId(deviceId);

            return result;
        } catch (ConfigLoadException e) {
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:" + e.getMessage());
            return result;
        }
    }

    /**
     * 获取用户证书
     *
     * @param context     Activity 上下文
     * @param userId      用户Id
     * @param certType 证书类型
     * @return result     获取结果对象
     */
    public static GetCertResult getUserCert(Context context, String userId, CertType certType) {
        checkDataUpdate(context);

        GetCertResult result = new GetCertResult();

        try {
            checkAppId(context);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
            return result;
        }

        HashMap<CertType, String> userCertMap = new HashMap<>();

        // ALL_CERT expands to the four concrete types, so the map then always holds four entries,
        // each looked up under "_" plus the type's string form; a single type yields one entry.
        if (certType == CertType.ALL_CERT) {
            CertType[] certArray = {CertType.RSA_SIGN_CERT, CertType.RSA_AUTH_CERT, CertType.SM2_SIGN_CERT, CertType.SM2_AUTH_CERT};
            for (int i = 0; i < certArray.length; i++) {
                userCertMap.put(certArray[i], CertStore.getInstance(context).getValue(userId, "_" + certArray[i].toString()));
            }
        } else {
            userCertMap.put(certType, CertStore.getInstance(context).getValue(userId, "_" + certType.toString()));
        }


        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setUserCertMap(userCertMap);

        return result;
    }


    /**
     * 清除用户证书
     *
     * @param context     Activity 上下文
     * @param userId      用户Id
     * @param certType 证书类型
     * @return result     操作结果对象
     */
    public static SignetBaseResult clearCert(Context context, String userId, CertType certType) {
        checkDataUpdate(context);

        SignetBaseResult result = new SignetBaseResult();

        try {
            checkAppId(context);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
            return result;
        }

        // An unknown user counts as already cleared and reports success, and this check runs
        // before the type check, so even a non-ALL_CERT type succeeds here.
        if (!CertStore.getInstance(context).hasUser(userId)) {
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
            return result;
        }

        // Only ALL_CERT is accepted; any other type returns "0x12200001" without touching the
        // store.
        if (certType != CertType.ALL_CERT) {
            result.setErrCode("0x12200001");
            result.setErrMsg("参数异常 : " + " :参数必须为ALL_CERT");
        } else {
            try {
                if (certType == CertType.ALL_CERT) {
                    // Removes the user's whole entry from the store rather than individual keys.
                    CertStore.getInstance(context).deleteUser(userId);
                } else {
                    String[] signetStorePostfix = new String[]{"_RSA_OFFLINE_AUTH_CERT", "_RSA_OFFLINE_SIGN_CERT", "_SM2_OFFLINE_AUTH_CERT",
                            "_SM2_OFFLINE_SIGN_CERT", "_RSA_OFFLINE_AUTH_RANDOM", "_RSA_OFFLINE_SIGN_RANDOM", "_SM2_OFFLINE_AUTH_RANDOM",
                            "_SM2_OFFLINE_SIGN_RANDOM"};
                    for (int i = 0; i < signetStorePostfix.length; i++) {
                        CertStore.getInstance(context).setValue(userId, signetStorePostfix[i], "");
                    }
                }
            } catch (ConfigLoadException e) {
                result.setErrCode("0x12200000");
                result.setErrMsg("异常:" + e.getMessage());
                return result;
            }
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
        }

        return result;
    }

    /**
     * 获取激活的用户列表
     *
     * @param context Activity 上下文
     * @return result     操作结果对象
     */
    public static GetUserListResult getUserList(Context context) {
        checkDataUpdate(context);
        GetUserListResult result = new GetUserListResult();
        try {
            checkAppId(context);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
            return result;
        }

        HashMap<String, String> userListMap = new HashMap<>();

        try {
            // The empty map is only a placeholder; on success it is replaced by the store's list,
            // and on failure the method returns before it is used.
            userListMap = CertStore.getInstance(context).getUserList(context);
        } catch (ConfigLoadException e) {
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:" + e.getMessage());
            return result;
        }

        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setUserListMap(userListMap);

        return result;
    }

    /**
     * 获取手写签名图像
     *
     * @param context     Activity 上下文
     * @param userId      用户Id
     * @return result     操作结果对象
     */
    public static SignImageResult getSignImage(Context context, String userId) {
        checkDataUpdate(context);
        SignImageResult result = new SignImageResult();
        try {
            checkAppId(context);
        } catch (ConfigLoadException e) {
            e.printStackTrace();
            result.setErrCode(e.getErrCode());
            result.setErrMsg(e.getMessage());
            return result;
        }
        // Enterprise users are rejected before the store is read.
        if (DeviceUtil.isEnterpriseUser(userId)) {
            result.setErrCode("0x12200000");
            result.setErrMsg("企业用户不支持此功能");
            return result;
        }
        // The stored value is passed through as is, with no check for empty, so a user without an
        // image still gets the success code.
        String signImageData = CertStore.getInstance(context).getValue(userId, "_HANDWRITE_IMG");
        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setSignImageSrc(signImageData);

        return result;
    }

    /**
     * 解析证书
     *
     * @param cert Bse64编码的证书
     */
    public static AnalyzeCertResult analyzeCert(String cert) {
        // Works only on its argument: no app-id check and no store access.
        AnalyzeCertResult result = new AnalyzeCertResult();
        HashMap<String, String> certMap = new HashMap<>();
        CertificateFactory cFactory;
        X509Certificate x509Cert;
        try {
            cFactory = CertificateFactory.getInstance("X.509");
            // The input is Base64-decoded, then parsed as X.509; a decode or parse failure of any
            // kind, including a bad Base64 string, ends in "0x12200000".
            x509Cert = (X509Certificate) cFactory.generateCertificate(
                    new ByteArrayInputStream(Base64Utils.decode(cert)));
        } catch (Exception e) {
            e.printStackTrace();
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:" + e.getMessage());
            return result;
        }
        String dn = x509Cert.getSubjectDN().getName();
        // The subject DN is split on commas, then each part on "=": "CN=Test,O=Demo" gives
        // {"CN":"Test","O":"Demo"}. Parts are not trimmed, so a space after a comma stays in the
        // key, and a repeated attribute such as two OU parts keeps only the later value.
        String[] dnParts = dn.split(",");
        for (int i = 0; i < dnParts.length; ++i) {
            String[] keyValue = dnParts[i].split("=");
            // A part with no "=" is stored as a key with an empty value.
            if (keyValue.length == 1) {
                certMap.put(keyValue[0], "");
            } else {
                certMap.put(keyValue[0], keyValue[1]);
            }
        }

        result.setErrCode("0x00000000");
        result.setErrMsg("成功");
        result.setInfoMap(certMap);
        return result;
    }

    /**
     * 加密数据--数字信封
     *
     * @param cert 证书
     * @param contentStr 待加密内容
     */
    @Deprecated
    public static EncryptEnvlopeResult Pkcs7EncryptEnvlope(String cert, byte[] contentStr) {
        // A null envelope is the only failure signal from the encryption helper.
        byte[] envlope = CryptoUtils.encryptEnvelope(cert, contentStr);
        EncryptEnvlopeResult result = new EncryptEnvlopeResult();
        if (envlope != null) {
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
            result.setEnvlope(envlope);
        } else {
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:加密失败");
        }

        return result;
    }

    /**
     * 验证签名
     *
     * @param serverCert  签名证书
     * @param digest      签名
     */
    @Deprecated
    public static SignetBaseResult EvpValidateCert(byte[] digest, String serverCert) {
        SignetBaseResult result = new SignetBaseResult();
        // The helper's boolean result maps straight to success or "0x12200000".
        boolean verified = CryptoUtils.verifySignature(digest, serverCert);
        if (verified) {
            result.setErrCode("0x00000000");
            result.setErrMsg("成功");
        } else {
            result.setErrCode("0x12200000");
            result.setErrMsg("异常:验证失败");
        }

        return result;
    }


    /**
     * Loads APP_ID at most once per stored value: if preferences already hold a non-empty APP_ID,
     * the assets file is not read.
     */
    private static void checkAppId(Context context) throws ConfigLoadException {
        if (TextUtils.isEmpty(PrefUtil.getConfigValue(context, "APP_ID"))) {
            try {
                StringBuilder originalJsonStr = new StringBuilder();
                AssetManager assetManager = context.getAssets();
                String filename = "signet_config.json";
                BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(filename)));
                String line;
                // Lines are joined without separators, which still forms valid JSON text as long
                // as no value spans lines.
                while ((line = bf.readLine()) != null) {
                    originalJsonStr.append(line);
                }
                bf.close();
                CoreApiConfigBean bean = JsonUtil2.fromJson(originalJsonStr.toString(), CoreApiConfigBean.class);
                // The app id is trimmed before it is saved, so spaces around it in the file are
                // not stored.
                PrefUtil.putConfigValue(context, "APP_ID", bean.getAppId().trim());
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOException, such as the asset file being absent, is turned into
                // ConfigLoadException; the caller then returns that exception's code.
                throw new ConfigLoadException("assets目录下配置文件缺失");
            }
        }

    }

    /**
     * Runs before the app-id check in the methods that call it, so legacy data is migrated even
     * when config loading later fails.
     */
    private static void checkDataUpdate(Context context) {
        String oldData = PrefUtil.getString(context, "KEY_USER_LIST");
        if (!TextUtils.isEmpty(oldData)) {
            //存在旧的用户列表数据时，先处理再清空
            PrefUtil.migrateUserList(context);
            // Blanking the old key after migration makes later calls skip the migration.
            PrefUtil.putString(context, "KEY_USER_LIST", "");
        }
    }
}
