/*
 * SecretUtil.decryptPin ends each of its result paths by calling one of these methods.
 */
package cn.org.bjca.signet.coss.impl.callback;

/**
 * 指纹解密 PIN 码的结果 (SecretUtil)
 */
public interface SecretCallback {
    void onCancel();

    void onPinDecrypted(String pin);

    /**
     * 用户选择改用 PIN 码输入
     */
    void onFallback();

    void onError(String errMsg);
}
