/*
 * Callback that hands back a scanned QR result bean in one call.
 */
package cn.org.bjca.signet.unify.app.callback;

import cn.org.bjca.signet.component.qr.bean.QrResultBean;

public interface ScanQrResultCallBack {
    void onResult(QrResultBean qrResultBean);
}
