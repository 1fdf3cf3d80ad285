/*
 * Two-way callback for self-activation; onFailure receives string error codes such as those listed
 * in ErrCodeConsts.
 */
package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.component.core.enums.ActivateType;

/**
 * 自助激活 (UserActivator) 的结果: REGISTER 时 userInfo 为激活码数据; FINDBACK 时 userInfo, idCard 为姓名与身份证号
 */
public interface ActivateCallBack {

    void onSuccess(ActivateType type, String userInfo, String idCard);

    void onFailure(String errCode, String errMsg);
}
