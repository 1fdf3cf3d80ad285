/*
 * Receives the automatic login outcome, with two separate failure methods, onLoginError and
 * onError, for the caller to tell apart.
 */
package cn.org.bjca.signet.coss.impl.callback;

/**
 * 自动登录结果 (UserLoginTask)
 */
public interface LoginCallback {
    /**
     * @param certStateChanged 证书即将过期 (TEMPORARY)
     */
    void onLoginSuccess(boolean certStateChanged, String accessToken);

    void onLoginError(String errCode, String errMsg);

    void onError(String errCode, String errMsg);
}
