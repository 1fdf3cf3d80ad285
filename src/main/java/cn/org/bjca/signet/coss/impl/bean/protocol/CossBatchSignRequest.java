/*
 * Batch-sign request holding the challenge ID and the IDs of the jobs to sign, plus the access
 * token from CossRequestBase.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

import java.util.ArrayList;

public class CossBatchSignRequest extends CossRequestBase {
    private String chalPinId;
    private ArrayList<String> signJobList;

    public void setChalPinId(String chalPinId) {
        this.chalPinId = chalPinId;
    }

    public void setSignJobList(ArrayList<String> signJobList) {
        this.signJobList = signJobList;
    }
}
