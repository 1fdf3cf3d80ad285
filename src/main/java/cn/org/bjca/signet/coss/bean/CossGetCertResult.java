/*
 * Returned by getCert; maps the requested certificate type to whatever the local store held for
 * it, with the success code set regardless.
 */
package cn.org.bjca.signet.coss.bean;

import cn.org.bjca.signet.coss.enums.CertType;

import java.util.HashMap;

/**
 * 本地保存的证书 (Base64), 按证书类型
 */
public class CossGetCertResult extends CossResultBase {
    private HashMap<CertType, String> userCertMap;

    public HashMap<CertType, String> getUserCertMap() {
        return userCertMap;
    }

    public void setUserCertMap(HashMap<CertType, String> userCertMap) {
        this.userCertMap = userCertMap;
    }
}
