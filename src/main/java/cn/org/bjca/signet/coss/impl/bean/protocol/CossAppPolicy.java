/*
 * Wraps the list of certificate policies an app may use; getter only.
 */
package cn.org.bjca.signet.coss.impl.bean.protocol;

import java.util.ArrayList;

public class CossAppPolicy {
    private ArrayList<CertPolicy> certPolicys;

    public ArrayList<CertPolicy> getCertPolicys() {
        return certPolicys;
    }
}
