package cn.org.bjca.signet.component.core.logic;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.listener.QrCallBack;

/**
 * 二维码内容解析 (1102, 1203, 1205, 1207). 尚未实现: start 以 "暂不支持此功能" 结束请求
 */
public class QrScanTask {

    private final SignetCoreApiActivity activity;

    public QrScanTask(SignetCoreApiActivity activity, String qrText, QrCallBack callBack) {
        this.activity = activity;
    }

    public void start() {
        activity.finishWithFailure("0x12200000", "暂不支持此功能");
    }
}
