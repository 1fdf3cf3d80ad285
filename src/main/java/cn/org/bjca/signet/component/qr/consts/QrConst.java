package cn.org.bjca.signet.component.qr.consts;

/**
 * Constants of the QR component.
 */
public interface QrConst {
    /** Request code of the gallery picker; QRScanActivity handles its result. */
    int REQUEST_CODE_GALLERY = 512;
}
