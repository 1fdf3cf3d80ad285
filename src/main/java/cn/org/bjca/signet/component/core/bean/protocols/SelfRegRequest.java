/*
 * Write-only request that pairs appId with a nested SelfRegUserInfo; both stay null until set.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.SelfRegUserInfo;

public class SelfRegRequest {
    private String appId;
    private SelfRegUserInfo userInfo;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserInfo(SelfRegUserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
