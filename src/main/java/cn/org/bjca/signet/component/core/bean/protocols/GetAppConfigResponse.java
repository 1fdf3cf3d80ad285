/*
 * CertRequest.start passes appConfig to activity.showFindBack without parsing it, so parsing is
 * left to the page.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * appConfig 为 JSON 文本 (OcrConfig)
 */
public class GetAppConfigResponse extends MsspResponseBase {
    private String appConfig;

    public String getAppConfig() {
        return appConfig;
    }
}
