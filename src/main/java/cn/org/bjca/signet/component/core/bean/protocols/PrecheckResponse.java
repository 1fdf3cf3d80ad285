/*
 * Reply whose result string tells whether the user exists; compare it as text.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * result 为 NO_USER 时用户未注册
 */
public class PrecheckResponse extends MsspResponseBase {
    private String result;

    public String getResult() {
        return result;
    }
}
