/*
 * Read-only holder filled from JSON by field name. Every field is a string, so resultCode is
 * compared as text, e.g. "200", rather than as a number.
 */
package cn.org.bjca.signet.unify.app.bean;

/**
 * The data of CheckMobileResponse. resultCode "200" means the check passed and an SMS code went to
 * mobile.
 */
public class CheckMobileResponseBean {
    private String resultCode;
    private String resultMessage;
    private String mobile;
    private String msspId;

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getMobile() {
        return mobile;
    }

    public String getMsspId() {
        return msspId;
    }
}
