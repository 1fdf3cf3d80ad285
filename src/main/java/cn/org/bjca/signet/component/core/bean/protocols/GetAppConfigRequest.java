/*
 * Request body for m2/getappconfig, which CertRequest.start sends with only appId set.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class GetAppConfigRequest {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
