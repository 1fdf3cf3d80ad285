package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 设置手写签名 (1303) 与图片签名 (1304). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class HandwriteTask {

    private final SignetCoreApiActivity activity;

    public HandwriteTask(SignetCoreApiActivity activity, String msspId) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }

    public void saveSealImage(String image) {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
