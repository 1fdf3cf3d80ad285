/*
 * Result that mirrors DocuInfoResponse field for field, with setters so a reply can be copied
 * over; every field stays null until set.
 */
package cn.org.bjca.signet.component.core.bean.results;

/**
 * 文档信息; persionSingImage 为不带前缀的 Base64 PNG
 */
public class DocuInfoResult extends SignetBaseResult {
    /**
     * Kept as a string, as in the reply, so the status texts "1" and "0" pass through unchanged.
     */
    private String docuStatus;
    private String docuURL;
    private String location;
    private String persionSingImage;

    public String getDocuStatus() {
        return docuStatus;
    }

    public void setDocuStatus(String docuStatus) {
        this.docuStatus = docuStatus;
    }

    public String getDocuURL() {
        return docuURL;
    }

    public void setDocuURL(String docuURL) {
        this.docuURL = docuURL;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPersionSingImage() {
        return persionSingImage;
    }

    public void setPersionSingImage(String persionSingImage) {
        this.persionSingImage = persionSingImage;
    }
}
