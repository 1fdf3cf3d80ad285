package cn.org.bjca.signet.component.core.util;

import java.security.KeyStore;

public class FingerUtil {

    /**
     * 删除 Android Keystore 中该用户加密指纹 PIN 码的密钥
     */
    public static void clearFingerKey(String msspId, String appId) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("signet_finger_" + appId + "_" + msspId);
    }
}
