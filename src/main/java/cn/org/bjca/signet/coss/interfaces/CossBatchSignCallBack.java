/*
 * Receives a batch signing outcome as one CossBatchSignResult.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossBatchSignResult;

public interface CossBatchSignCallBack {
    void onCossBatchSign(CossBatchSignResult result);
}
