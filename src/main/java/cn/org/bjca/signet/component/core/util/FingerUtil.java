/*
 * Encrypts a fingerprint PIN under a keystore key named for an app and a user, and can delete that
 * key again. The alias puts appId before msspId: A1 and P123 give signet_finger_A1_P123.
 */
package cn.org.bjca.signet.component.core.util;

import android.util.Base64;

import cn.org.bjca.signet.coss.impl.utils.SecretUtil;

import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * 指纹签名的 PIN 码以 Android Keystore 中该用户的 AES 密钥加密保存 (_FINGER_IV, _FINGER_ENC_RESULT)
 */
public class FingerUtil {

    private static String alias(String msspId, String appId) {
        return "signet_finger_" + appId + "_" + msspId;
    }

    /**
     * 以新生成的密钥加密 PIN 码
     *
     * @return IV 与密文 (各为 Base64)
     */
    public static String[] encryptPin(String msspId, String appId, String pin) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // No IV is supplied, so the cipher picks a random one. The IV is returned because
        // decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, SecretUtil.newKey(alias(msspId, appId)));
        byte[] encrypted = cipher.doFinal(pin.getBytes());
        return new String[]{Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP), Base64.encodeToString(encrypted, Base64.NO_WRAP)};
    }

    /**
     * 删除 Android Keystore 中该用户加密指纹 PIN 码的密钥
     */
    public static void clearFingerKey(String msspId, String appId) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with null parameters, before any of its
        // entries can be touched.
        keyStore.load(null);
        keyStore.deleteEntry(alias(msspId, appId));
    }
}
