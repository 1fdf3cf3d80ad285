/*
 * Reply carrying an authCode on top of errCode and errMsg.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

public class SelfRegResponse extends MsspResponseBase {
    private String authCode;

    public String getAuthCode() {
        return authCode;
    }
}
