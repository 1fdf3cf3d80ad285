/*
 * Sends a request with code 1103 and reports the outcome to onOcrResult as a string map instead of
 * a result object. The constructor stores nothing and validates nothing. Both handlers clear
 * CallStateFlags.calling and fill ERR_CODE and ERR_MSG. Success also copies the msspID, mobile
 * number and user name from a RegisterResult.
 */
package cn.org.bjca.signet.component.core.callback;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.bean.results.RegisterResult;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.enums.OcrOperType;

import java.util.HashMap;
import java.util.Map;

public abstract class OcrCallBack extends SignetBaseCallBack {

    public OcrCallBack(Context context, OcrOperType ocrOperType) {
        super(context);
    }

    @Override
    public final Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("REQ_CODE", 1103);
        return bundle;
    }

    @Override
    public void onFailureResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        Map<String, String> map = new HashMap<>();
        map.put("ERR_CODE", signetBaseResult.getErrCode());
        map.put("ERR_MSG", signetBaseResult.getErrMsg());
        onOcrResult(map);
    }

    public abstract void onOcrResult(Map<String, String> results);

    @Override
    public final void onSuccessResult(SignetBaseResult signetBaseResult) {
        CallStateFlags.calling = false;
        Map<String, String> map = new HashMap<>();
        // The success result must be a RegisterResult, otherwise the cast throws
        // ClassCastException. Any getter returning null becomes a null value in the HashMap.
        RegisterResult registerResult = (RegisterResult) signetBaseResult;
        map.put("ERR_CODE", registerResult.getErrCode());
        map.put("ERR_MSG", registerResult.getErrMsg());
        map.put("USER_MSSPID", registerResult.getMsspID());
        map.put("USER_MOBILE", registerResult.getUserMobile());
        map.put("USER_NAME", registerResult.getUserName());
        onOcrResult(map);
    }
}
