/*
 * Holds the outcome of a QR service call, with the server's error code and message kept apart from
 * the scanned QR result bean. Fields are set only through plain setters, and none is checked or
 * defaulted, so any of them may be null.
 */
package cn.org.bjca.signet.unify.app.bean;

import cn.org.bjca.signet.component.qr.bean.QrResultBean;

public class QrServiceResult {
    //服务器返回错误码
    private String serviceErrorCode;
    //服务器返回错误信息
    private String serviceErrorMsg;
    //二维码信息
    private QrResultBean qrResultBean;

    public String getServiceErrorCode() {
        return serviceErrorCode;
    }

    public void setServiceErrorCode(String serviceErrorCode) {
        this.serviceErrorCode = serviceErrorCode;
    }

    public String getServiceErrorMsg() {
        return serviceErrorMsg;
    }

    public void setServiceErrorMsg(String serviceErrorMsg) {
        this.serviceErrorMsg = serviceErrorMsg;
    }

    public QrResultBean getQrResultBean() {
        return qrResultBean;
    }

    public void setQrResultBean(QrResultBean qrResultBean) {
        this.qrResultBean = qrResultBean;
    }

    @Override
    public String toString() {
        // Only the message is wrapped in single quotes; the code and the bean print bare, the bean
        // through its own toString.
        return "QrServiceResult{" +
                "serviceErrorCode=" + serviceErrorCode +
                ", serviceErrorMsg='" + serviceErrorMsg + '\'' +
                ", qrResultBean=" + qrResultBean +
                '}';
    }
}
