/*
 * Static entry for QR scanning that only delegates to the callback's jump.
 */
package cn.org.bjca.signet.component.qr.activity;

import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;

/**
 * 程序名称: SignetQrApi
 * 功能描述: 二维码扫描接口封装类
 */
public class SignetQrApi {

    /**
     * 二维码扫描调用函数
     *
     * @param baseCallBack 必须重写onQrResult函数 否则无法获取返回值
     */
    public static void useQrFunc(QrBaseCallBack baseCallBack) {
        // A null baseCallBack throws NullPointerException here; a callback built with a null
        // context opens nothing.
        baseCallBack.jump();
    }
}
