/*
 * Reply with the document's URL, status, location and signature image. DocuInfoResult has the same
 * four fields with setters, so a reply can be copied across one field at a time.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * m2/docuinfo: docuStatus "1" 已签署, "0" 未签署; persionSingImage 为用户的手写签名 (Base64 PNG)
 */
public class DocuInfoResponse extends MsspResponseBase {
    private String docuURL;
    /**
     * A string, so a check must compare text such as "1" rather than a number.
     */
    private String docuStatus;
    private String location;
    private String persionSingImage;

    public String getDocuURL() {
        return docuURL;
    }

    public String getDocuStatus() {
        return docuStatus;
    }

    public String getLocation() {
        return location;
    }

    public String getPersionSingImage() {
        return persionSingImage;
    }
}
