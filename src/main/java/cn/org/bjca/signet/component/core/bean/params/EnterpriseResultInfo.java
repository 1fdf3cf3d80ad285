/*
 * Read-only counts for one enterprise with no setters, so only deserialization fills it;
 * EnterpriseSealResponse and EnterpriseSealTotalInfo carry it, and both counts default to zero
 * when absent.
 */
package cn.org.bjca.signet.component.core.bean.params;

import java.io.Serializable;

/**
 * 企业印章统计信息 (1307): 企业名称、证照号, 印章数与企业用户已签署的任务数
 */
public class EnterpriseResultInfo implements Serializable {
    private String enterpriseName;
    private String enterOrg;
    private int sealTotal;
    private int signTotal;

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public String getEnterOrg() {
        return enterOrg;
    }

    public int getSealTotal() {
        return sealTotal;
    }

    public int getSignTotal() {
        return signTotal;
    }
}
