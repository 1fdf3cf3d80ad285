package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import java.util.ArrayList;

/**
 * 批量签名 (1202). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class SignJobListTask {

    private final SignetCoreApiActivity activity;

    public SignJobListTask(SignetCoreApiActivity activity, String msspId, ArrayList<String> signJobs, String pin) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
