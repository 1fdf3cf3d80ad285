/*
 * Result mapping each CertType to a certificate string; saveCert itself writes only the SM2
 * signing certificate, under the _SM2_SIGN_CERT key.
 */
package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.enums.CertType;

import java.util.HashMap;

public class GetCertResult extends SignetBaseResult {
    private HashMap<CertType, String> userCertMap;

    public HashMap<CertType, String> getUserCertMap() {
        return userCertMap;
    }

    public void setUserCertMap(HashMap<CertType, String> userCertMap) {
        this.userCertMap = userCertMap;
    }
}
