/*
 * Classifies scanned QR text without any network call. start parses the text as JSON into
 * ActiveCodeBean and reports through QrCallBack. Text that cannot be parsed, or that lacks
 * operType or data, gives an error. An operType of ActiveUser gives REGISTER with the whole text;
 * any other operType gives SIGN with just the data field.
 */
package cn.org.bjca.signet.component.core.logic;

import android.text.TextUtils;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.bean.params.ActiveCodeBean;
import cn.org.bjca.signet.component.core.enums.QrGeneralType;
import cn.org.bjca.signet.component.core.listener.QrCallBack;
import cn.org.bjca.signet.component.core.util.JsonUtil2;

/**
 * 二维码内容解析 (1102, 1203, 1205, 1207). 二维码内容为 {"version":"2.0","operType":..,"data":..}:
 * operType 为 ActiveUser 时是申请证书 (REGISTER, 交出整段内容, CertRequest.requestCert 从中取激活码);
 * 其他 (签名、登录) 的 data 为签名任务标识 (SIGN, 交出 data)
 */
public class QrScanTask {

    private final String qrText;
    private final QrCallBack callBack;

    public QrScanTask(SignetCoreApiActivity activity, String qrText, QrCallBack callBack) {
        this.qrText = qrText;
        this.callBack = callBack;
    }

    public void start() {
        ActiveCodeBean content = JsonUtil2.fromJson(qrText, ActiveCodeBean.class);
        if (content == null || TextUtils.isEmpty(content.getOperType()) || TextUtils.isEmpty(content.getData())) {
            callBack.onError("0x12200001", "参数异常 : 无法识别此二维码");
        } else if ("ActiveUser".equalsIgnoreCase(content.getOperType())) {
            callBack.onQrParsed(QrGeneralType.REGISTER, qrText);
        } else {
            callBack.onQrParsed(QrGeneralType.SIGN, content.getData());
        }
    }
}
