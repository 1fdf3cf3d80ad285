// Stand-in for OpenCV's contrib org.opencv.wechat_qrcode.WeChatQRCode: it requires the four model
// files as the library does, and hands the detecting and decoding to ZXing (com.google.zxing:core).
package org.opencv.wechat_qrcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;

public class WeChatQRCode {

    public WeChatQRCode(String detectorPrototxtPath, String detectorCaffeModelPath,
                        String superResolutionPrototxtPath, String superResolutionCaffeModelPath) {
        for (String path : new String[]{detectorPrototxtPath, detectorCaffeModelPath,
                superResolutionPrototxtPath, superResolutionCaffeModelPath}) {
            if (!new File(path).isFile()) {
                throw new IllegalArgumentException("model file not found: " + path);
            }
        }
    }

    /** Texts of every QR code found in img (RGBA, RGB or gray); empty when none. */
    public List<String> detectAndDecode(Mat img) {
        List<String> texts = new ArrayList<>();
        int w = img.cols(), h = img.rows(), ch = img.channels();
        if (w == 0 || h == 0) {
            return texts;
        }
        byte[] pixels = new byte[w * h * ch];
        img.get(0, 0, pixels);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < gray.length; i++) {
            int p = i * ch;
            // Weighs the first channel as red, unlike WeChatQRCode, which converts 3- and
            // 4-channel images to gray as BGR and BGRA.
            gray[i] = ch < 3 ? pixels[p] : (byte) (((pixels[p] & 0xff) * 299
                    + (pixels[p + 1] & 0xff) * 587 + (pixels[p + 2] & 0xff) * 114) / 1000);
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(gray, w, h, 0, 0, w, h, false)));
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))) {
                texts.add(result.getText());
            }
        } catch (NotFoundException e) {
            // no QR code in the picture
        }
        return texts;
    }
}
