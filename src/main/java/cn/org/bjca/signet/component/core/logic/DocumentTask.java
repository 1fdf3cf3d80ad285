package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 文档信息 (1308). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class DocumentTask {

    private final SignetCoreApiActivity activity;

    public DocumentTask(SignetCoreApiActivity activity, String msspId, String docuId) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
