/*
 * Receives the outcome of setting the automatic signing time.
 */
package cn.org.bjca.signet.coss.interfaces;

import cn.org.bjca.signet.coss.bean.CossResultBase;

public interface CossSetAutoSignTimeCallBack {
    void onSetAutoSignTime(CossResultBase result);
}
