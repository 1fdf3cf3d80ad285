package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 企业印章图片 (1305). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class SignImageTask {

    private final SignetCoreApiActivity activity;

    public SignImageTask(SignetCoreApiActivity activity, String msspId, String imageId) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
