/*
 * Single-method listener through which a find-back-user operation hands over its result.
 */
package cn.org.bjca.unifysdk.signet.callback;

import cn.org.bjca.signet.component.core.bean.results.FindBackUserResult;

public interface FindBackUserResultCallBack {
    void onFindBackResult(FindBackUserResult result);
}
