package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 企业印章统计 (1307). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class SealTask {

    private final SignetCoreApiActivity activity;

    public SealTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
