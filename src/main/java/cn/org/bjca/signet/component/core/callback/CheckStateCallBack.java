/*
 * Queries the key state of a user, named by msspID, and hands the outcome to the subclass's
 * onCheckKeyStateResult. The constructor checks the msspID first. When CertUtil finds no stored
 * certificate, the constructor answers at once with a success it builds itself; otherwise
 * getBundle supplies the request parameters. Both result handlers clear CallStateFlags.calling
 * before delivering, and state codes in a success result are translated through a static table.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.bean.results.UserStateResult;
import cn.org.bjca.signet.component.core.util.CertUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class CheckStateCallBack extends SignetBaseCallBack {


    /**
     * 用户状态码映射表
     */
    private static Map<String, String> servClientErrCodeMap = new HashMap<>();

    static {
        servClientErrCodeMap.put("0", "0");
        servClientErrCodeMap.put("0x14300001", "0x14300001");
        servClientErrCodeMap.put("0x8000100D", "0x8120000A");
        servClientErrCodeMap.put("0x8000100C", "0x8120000A");
        servClientErrCodeMap.put("0x8000100E", "0x81200006");
        servClientErrCodeMap.put("0x80001008", "0x8120000B");
    }

    public CheckStateCallBack(Context context, String msspID) {
        super(context);
        this.msspID = msspID;
        if (TextUtils.isEmpty(msspID)) {
            paramsExceptionCallBack();
        } else {
            // With no certificate stored, the constructor reports success itself with state code
            // 0x14300001, which the table keeps unchanged. Only after that does it set
            // CallStateFlags.callFailed.
            if (!CertUtil.hasCert(context, msspID)) {

                UserStateResult userStateResult = new UserStateResult();
                userStateResult.setErrCode("0x00000000");
                userStateResult.setErrMsg("成功");
                userStateResult.setUserStateCode("0x14300001");

                onSuccessResult(userStateResult);
                CallStateFlags.callFailed = true;
            }
        }
    }

    public abstract void onCheckKeyStateResult(UserStateResult userStateResult);

    /**
     * 用户标识
     */
    private final String msspID;

    @Override
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("MSSP_ID", msspID);
        bundle.putInt("REQ_CODE", 1301);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        // A failure builds a fresh UserStateResult carrying only the error code and message, so
        // its user state code is left unset.
        UserStateResult userStateResult = new UserStateResult();
        userStateResult.setErrCode(signetBaseResult.getErrCode());
        userStateResult.setErrMsg(signetBaseResult.getErrMsg());
        onCheckKeyStateResult(userStateResult);
    }


    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        UserStateResult userStateResult = (UserStateResult) signetBaseResult;
        //按映射表转换用户状态码
        userStateResult.setUserStateCode(servClientErrCodeMap.get(userStateResult.getUserStateCode()));
        onCheckKeyStateResult(userStateResult);
    }
}
