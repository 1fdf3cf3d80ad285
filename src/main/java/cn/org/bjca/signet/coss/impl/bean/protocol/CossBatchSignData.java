/*
 * Batch-sign reply data, with one SignatureInfo for each signed job.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

import cn.org.bjca.signet.coss.bean.SignatureInfo;

import java.util.List;

public class CossBatchSignData {
    private List<SignatureInfo> signDataList;

    public List<SignatureInfo> getSignDataList() {
        return signDataList;
    }
}
