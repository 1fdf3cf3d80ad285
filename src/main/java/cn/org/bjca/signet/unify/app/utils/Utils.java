/*
 * Holds small device and input helpers. isIDNumber checks a 15- or 18-character identity number by
 * pattern and, for 18 characters, by a weighted check character. getP7b loads a bundled
 * certificate file from assets, and the screen helpers read pixel sizes from display metrics. Both
 * scanQrCode overloads obtain camera permission through MyFlutterBoostActivity when needed, launch
 * the QR scanner, and deliver results to a ScanQrResultCallBack; QRCodeScanResultsListener adapts
 * that callback to a single-method listener.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;
import cn.org.bjca.signet.unify.app.activity.MyFlutterBoostActivity;
import cn.org.bjca.signet.unify.app.callback.ScanQrResultCallBack;

import java.io.IOException;
import java.io.InputStream;

public class Utils {



    /**
     * 身份证验证
     */
    public static boolean isIDNumber(String idNumber) {
        if (TextUtils.isEmpty(idNumber)) {
            return false;
        }
        // The first alternative is the 18-character form: a six-digit area code not starting with
        // 0, a year from 1800 to 2099, month 01–12, a day pattern covering 01–31, three digits,
        // and a check character 0–9 or X/x. The second is the 15-character form with a two-digit
        // year and no check character.
        String regularExpression = "(^[1-9]\\d{5}(18|19|20)\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}$)";
        boolean matches = idNumber.matches(regularExpression);
        if (matches) {
            if (idNumber.length() == 18) {
                try {
                    char[] charArray = idNumber.toCharArray();

                    //每一位前面的系数
                    int[] codeQuotiety = new int[]{7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

                    //验证位
                    String[] verifyNumber = {"1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2"};
                    int count = 0;
                    // Only the first 17 characters are weighted; the 18th is the check character
                    // compared below.
                    for (int i = 0; i < codeQuotiety.length; i++) {
                        int digit = Integer.parseInt(String.valueOf(charArray[i]));
                        count += digit * codeQuotiety[i];
                    }

                    //身份证的最后一位
                    char lastIDNumber = idNumber.charAt(17);
                    //与17个数字之和与验证位数据对比
                    int resultNumber = count % 11;
                    if (verifyNumber[resultNumber].toUpperCase().equals(String.valueOf(lastIDNumber).toUpperCase())) {
                        return true;
                    } else {
                        System.out.println("身份证最后一位:" + String.valueOf(lastIDNumber).toUpperCase() + "错误,正确的应该是:" + verifyNumber[resultNumber].toUpperCase());
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("异常:" + idNumber);
                    return false;
                }
            }
        }

        // Reached for 15-character numbers or a failed pattern match, so 15-character numbers pass
        // on the pattern alone with no checksum.
        return matches;
    }



    /**
     * Returns null when the asset cannot be opened or read, so callers must handle a null result.
     */
    public static byte[] getP7b(Context context) {
        byte[] certBytes = null;
        try {
            InputStream certStream = context.getAssets().open("BJCASM2CA.p7b");
            certBytes = new byte[certStream.available()];
            certStream.read(certBytes);
            certStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return certBytes;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel values come from the resources' current display metrics.
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 扫码
     * 无需判断权限
     */
    public static void scanQrCode(Activity activity, ScanQrResultCallBack callBack){
        // On API 23+ without camera permission, the activity must be a MyFlutterBoostActivity so
        // it can request permission. Below 23, or when permission is already held, scanning starts
        // at once. Each scan result reaches the callback on the main thread 300 ms later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ((MyFlutterBoostActivity)activity).requestCameraPermission(isGranted -> {
                if (isGranted) {
                    SignetQrApi.useQrFunc(new QrBaseCallBack(activity) {
                        @Override
                        public void onQrResult(QrResultBean resultBean) {
                            // 延迟300ms在主线程回调结果
                            new Handler(Looper.getMainLooper()).postDelayed(() -> callBack.onResult(resultBean), 300);
                        }
                    });
                } else {
                    // On denial, the error result goes to the callback right away inside the
                    // permission callback, without the 300 ms main-thread delay.
                    QrResultBean resultBean = new QrResultBean();
                    resultBean.setErrCode("0x12200001");
                    resultBean.setErrMsg("未开启相机权限");
                    callBack.onResult(resultBean);
                }
            });
        } else {
            SignetQrApi.useQrFunc(new QrBaseCallBack(activity) {
                @Override
                public void onQrResult(QrResultBean resultBean) {
                    // 延迟300ms在主线程回调结果
                    new Handler(Looper.getMainLooper()).postDelayed(() -> callBack.onResult(resultBean), 300);
                }
            });
        }
    }

    /**
     * 扫码
     * 无需判断权限
     */
    public static void scanQrCode(Activity activity, String serviceCert, ScanQrResultCallBack callBack){
        // Same flow as the overload above, except that serviceCert is passed to the QrBaseCallBack
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ((MyFlutterBoostActivity)activity).requestCameraPermission(isGranted -> {
                if (isGranted) {
                    SignetQrApi.useQrFunc(new QrBaseCallBack(activity, serviceCert) {
                        @Override
                        public void onQrResult(QrResultBean resultBean) {
                            // 延迟300ms在主线程回调结果
                            new Handler(Looper.getMainLooper()).postDelayed(() -> callBack.onResult(resultBean), 300);
                        }
                    });
                } else {
                    QrResultBean resultBean = new QrResultBean();
                    resultBean.setErrCode("0x12200001");
                    resultBean.setErrMsg("未开启相机权限");
                    callBack.onResult(resultBean);
                }
            });
        } else {
            SignetQrApi.useQrFunc(new QrBaseCallBack(activity, serviceCert) {
                @Override
                public void onQrResult(QrResultBean resultBean) {
                    // 延迟300ms在主线程回调结果
                    new Handler(Looper.getMainLooper()).postDelayed(() -> callBack.onResult(resultBean), 300);
                }
            });
        }
    }

    /**
     * Implementers write only qrCodeListener; the default onResult forwards each scan result to it
     * unchanged.
     */
    public interface QRCodeScanResultsListener extends ScanQrResultCallBack {
        void qrCodeListener(QrResultBean qrCodeBean);

        @Override
        default void onResult(QrResultBean qrResultBean) {
            qrCodeListener(qrResultBean);
        }
    }
}
