/*
 * Lets a stored PIN be recovered after a fingerprint check instead of being typed. Each msspId has
 * its own AES key in the Android Keystore, and the PIN's ciphertext and IV are read through
 * CoreDataBaseDao under the current app id. decryptPin shows the system biometric prompt and
 * decrypts only after a successful match; cancel, fallback and errors each get their own callback.
 * BiometricPrompt and getMainExecutor require Android 9 or later.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.org.bjca.signet.R;
import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.SecretCallback;
import cn.org.bjca.signet.coss.impl.database.CoreDataBaseDao;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * 指纹保护的 PIN 码: 以 Android Keystore 中每个用户的 AES 密钥加密保存, 指纹验证通过后解密
 */
public class SecretUtil {

    /**
     * 加密 PIN 码时不要求用户认证, 仅在解密前做指纹验证
     */
    public static SecretKey getSecretKey(String msspId) throws Exception {
        // There is one alias per user, so one user's key can change without affecting the PINs of
        // other users.
        String alias = "coss_finger_" + msspId;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; AndroidKeyStore takes null because it has no file
        // or password.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        // A newly generated key cannot decrypt a PIN stored under an earlier one, so that case
        // ends in onError inside decryptPin.
        return newKey(alias);
    }

    /**
     * 在 Android Keystore 中以 alias 生成新的 AES (CBC, PKCS7) 密钥
     */
    public static SecretKey newKey(String alias) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Key use is limited to CBC with PKCS7 padding, so the cipher in decryptPin must name the
        // same mode and padding or the keystore refuses it.
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return generator.generateKey();
    }

    /**
     * 指纹验证后解密 _FINGER_ENC_RESULT (IV 为 _FINGER_IV); 用户可改用 PIN 码输入 (onFallback)
     */
    public static void decryptPin(final Context context, final String msspId, final SecretCallback callback) {
        // The entries are looked up by both msspId and the current appId, so a PIN saved under
        // another app id is not read.
        final CoreDataBaseDao dao = CoreDataBaseDao.getDaoInstance(context);
        final String appId = CossApiCore.getInstance().getAppId();
        // The negative button calls onFallback and decrypts nothing. The prompt callbacks run on
        // the main executor, so SecretCallback is always called on the main thread. The
        // CancellationSignal is not kept, so code never cancels the prompt.
        new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.coss_finger_title))
                .setNegativeButton(context.getString(R.string.coss_use_pin), context.getMainExecutor(),
                        (dialog, which) -> callback.onFallback())
                .build()
                .authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // Any failure here, such as a missing entry, a bad IV or a key that no
                        // longer matches, reaches onError with the exception message.
                        try {
                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                            // The stored IV must be the one produced when the PIN was encrypted;
                            // both values are Base64 without line breaks.
                            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(msspId), new IvParameterSpec(
                                    Base64.decode(dao.getInfo(msspId, appId, "_FINGER_IV"), Base64.NO_WRAP)));
                            callback.onPinDecrypted(new String(cipher.doFinal(
                                    Base64.decode(dao.getInfo(msspId, appId, "_FINGER_ENC_RESULT"), Base64.NO_WRAP))));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // A user cancel and a system cancel both count as a plain cancel; lockout,
                        // missing hardware and other errors pass the system text to onError.
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(String.valueOf(errString));
                        }
                    }
                });
    }
}
