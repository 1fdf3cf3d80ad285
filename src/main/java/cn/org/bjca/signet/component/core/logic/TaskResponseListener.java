/*
 * Base for the tasks' response handlers: every m2 reply either continues the task or ends the
 * request. onSuccess forwards only errCode "0" to the subclass's onResponse. Any other code, and
 * every failure reported to onFailure, goes to finishWithFailure, so subclasses handle only the
 * successful case.
 */
package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.protocols.MsspResponseBase;
import cn.org.bjca.signet.component.core.callback.ResponseListener;

/**
 * 任务的 m2 应答: errCode 为 "0" 时交给 onResponse, 否则 (及网络、数据错误) 以其错误码结束请求
 */
abstract class TaskResponseListener<T extends MsspResponseBase> implements ResponseListener<T> {

    private final SignetCoreApiActivity activity;

    TaskResponseListener(SignetCoreApiActivity activity) {
        this.activity = activity;
    }

    abstract void onResponse(T response);

    @Override
    public void onSuccess(T response) {
        // Compared as a string with "0" first, so a null errCode also ends the request with a
        // failure.
        if ("0".equals(response.getErrCode())) {
            onResponse(response);
        } else {
            activity.finishWithFailure(response.getErrCode(), response.getErrMsg());
        }
    }

    @Override
    public void onFailure(String code, String msg) {
        activity.finishWithFailure(code, msg);
    }
}
