/*
 * Receives the end of a certificate update flow, or its error.
 */
package cn.org.bjca.signet.coss.impl.callback;

/**
 * 证书更新流程 (CertFlow) 的结果
 */
public interface FlowCallback {
    /**
     * @param waiting 有证书尚待生成
     */
    void onComplete(boolean waiting);

    void onError(String errCode, String errMsg);
}
