/*
 * Base signing result, extended by LoginResult and SignDataPinResult; the list holds one
 * SignDataInfos per job and is stored by reference, so a null or empty list stays as it was given.
 */
package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.bean.params.SignDataInfos;

import java.util.List;

/**
 * 签名结果: 签名证书 (Base64) 与每个签名任务的签名
 */
public class SignDataResult extends SignetBaseResult {
    private String cert;
    private List<SignDataInfos> signDataInfos;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public List<SignDataInfos> getSignDataInfos() {
        return signDataInfos;
    }

    public void setSignDataInfos(List<SignDataInfos> signDataInfos) {
        this.signDataInfos = signDataInfos;
    }
}
