/*
 * Result wrapping the EnterpriseResultInfo from the totals call; the nested object has no setters,
 * so callers only read sealTotal and signTotal from it.
 */
package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.bean.params.EnterpriseResultInfo;

public class EnterpriseSealTotalInfo extends SignetBaseResult {
    private EnterpriseResultInfo enterPriseResultInfo;

    public EnterpriseResultInfo getEnterPriseResultInfo() {
        return enterPriseResultInfo;
    }

    public void setEnterPriseResultInfo(EnterpriseResultInfo enterPriseResultInfo) {
        this.enterPriseResultInfo = enterPriseResultInfo;
    }
}
