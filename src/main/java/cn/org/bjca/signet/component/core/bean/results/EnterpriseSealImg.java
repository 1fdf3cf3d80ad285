/*
 * Result carrying one enterprise seal image string; it is null until setEnterpriseImage is called.
 */
package cn.org.bjca.signet.component.core.bean.results;

/**
 * 企业印章图片 (Base64 PNG)
 */
public class EnterpriseSealImg extends SignetBaseResult {
    private String enterpriseImage;

    public String getEnterpriseImage() {
        return enterpriseImage;
    }

    public void setEnterpriseImage(String enterpriseImage) {
        this.enterpriseImage = enterpriseImage;
    }
}
