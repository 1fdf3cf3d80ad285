package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 设备列表 (1309). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class PhoneSubmitTask {

    private final SignetCoreApiActivity activity;

    public PhoneSubmitTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
