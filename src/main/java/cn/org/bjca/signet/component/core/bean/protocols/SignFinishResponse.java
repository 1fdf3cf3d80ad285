/*
 * Reply to m2/signfinish; besides the shared errCode it holds only the signature.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

/**
 * 服务端验证通过的签名 (Base64 DER)
 */
public class SignFinishResponse extends MsspResponseBase {
    private String signature;

    public String getSignature() {
        return signature;
    }
}
