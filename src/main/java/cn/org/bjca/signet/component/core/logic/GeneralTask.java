package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * 通用请求 (1208) 与开启指纹签名 (1302). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class GeneralTask {

    private final SignetCoreApiActivity activity;

    public GeneralTask(SignetCoreApiActivity activity, int requestCode, String msspId, String pin) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
