/*
 * Abstract start-and-receive object for QR scanning. jump stores this instance in QRScanActivity's
 * static callBack, then opens RequestPermissionActivity with the tips extra, and the scanner later
 * calls onQrResult. Because the slot is static, only the latest jump's callback is held.
 */
package cn.org.bjca.signet.component.qr.callback;

import android.content.Context;
import android.content.Intent;

import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.component.qr.activity.RequestPermissionActivity;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;

/**
 * Base for receiving QR scan results; subclasses implement onQrResult. The tips text is shown on
 * the scanner screen in place of its default text.
 */
public abstract class QrBaseCallBack {

    private Context context;
    /**
     * Stored as given and sent as the "tips" extra; the one-argument constructor sets it to an
     * empty string.
     */
    private String tips;

    /**
     * Hands this callback to the scanner and opens the camera permission step, which opens the
     * scanner. With a null context nothing happens.
     */
    public final boolean jump() {
        if (context != null) {
            // The static slot is written before the activity starts, so the scanner can find its
            // receiver as soon as it opens.
            QRScanActivity.callBack = this;
            Intent intent = new Intent(context, RequestPermissionActivity.class);
            intent.putExtra("tips", tips);
            context.startActivity(intent);
        }
        // Always true, even when the null context meant nothing was started.
        return true;
    }

    public abstract void onQrResult(QrResultBean result);

    public QrBaseCallBack(Context context) {
        this(context, "");
    }

    public QrBaseCallBack(Context context, String tips) {
        this.context = context;
        this.tips = tips;
    }
}
