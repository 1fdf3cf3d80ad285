/*
 * One reply type shared by three enterprise seal endpoints; each call fills only its own fields
 * and leaves the rest null. CertOperation reads enterpriseName and list from the seal list call
 * and copies them into EnterpriseSealBaseInfo.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.EnterpriseResultInfo;
import cn.org.bjca.signet.component.core.bean.params.EnterpriseSeal;

import java.util.List;

/**
 * m2/enterpriseseallist (enterpriseName, list), m2/enterprisesealimage (enterpriseImage),
 * m2/enterprisesealtotal (enterpriseName, enterPriseResultInfo)
 */
public class EnterpriseSealResponse extends MsspResponseBase {
    private String enterpriseName;
    private List<EnterpriseSeal> list;
    private String enterpriseImage;
    /**
     * Filled only by the totals call, so it is null after the list call and the image call.
     */
    private EnterpriseResultInfo enterPriseResultInfo;

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public List<EnterpriseSeal> getList() {
        return list;
    }

    public String getEnterpriseImage() {
        return enterpriseImage;
    }

    public EnterpriseResultInfo getEnterPriseResultInfo() {
        return enterPriseResultInfo;
    }
}
