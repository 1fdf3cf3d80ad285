/*
 * Builds a WeChatQRCode detector from four model files. Each file is copied from the qr_module
 * assets into the app's files directory, then the detector is created with the detect paths before
 * the sr paths, prototxt before caffemodel.
 */
package cn.org.bjca.signet.component.qr.activity;

import android.content.Context;

import cn.org.bjca.signet.component.qr.util.AssetFileCopier;

import java.io.IOException;
import java.io.InputStream;

import org.opencv.wechat_qrcode.WeChatQRCode;

class QrModelLoader {
    public static WeChatQRCode createQrDetector(Context context) {

        String modelArray[] = {
                "detect_caffemodel",
                "detect_prototxt",
                "sr_caffemodel",
                "sr_prototxt"
        };

        // Copying runs for every file on every call, including repeat loads.
        for (String modelName : modelArray){
            copyModelFile(context, modelName);
        }

        String dir = context.getFilesDir().getAbsolutePath() + "/";
        return new WeChatQRCode(dir + "detect_prototxt",
                dir + "detect_caffemodel",
                dir + "sr_prototxt",
                dir + "sr_caffemodel");
    }

    public static void copyModelFile(Context context, String modelName){
        try {
            InputStream is = context.getAssets().open("qr_module/" + modelName);
            AssetFileCopier.copyToFilesDir(context, is, modelName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
