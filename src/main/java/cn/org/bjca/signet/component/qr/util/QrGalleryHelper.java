/*
 * Covers both halves of a gallery pick. openGallery starts the picker with REQUEST_CODE_GALLERY,
 * and the caller's onActivityResult passes the returned Intent to readSelectedImage. That method
 * decodes the picked content URI into a Bitmap and converts it to an OpenCV Mat.
 */
package cn.org.bjca.signet.component.qr.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import cn.org.bjca.signet.component.qr.consts.QrConst;

import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Opens the system gallery and reads the picked picture as an RGBA Mat for the QR detector.
 */
public class QrGalleryHelper {

    public static void openGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICK over the external images store, limited to image types.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, QrConst.REQUEST_CODE_GALLERY);
    }

    /**
     * Returns null when no picture was picked. A picture that cannot be read gives an empty Mat,
     * in which nothing is found.
     */
    public static Mat readSelectedImage(Activity activity, Intent data) {
        // Both a cancelled pick (null data) and a result with no URI give null, so callers must
        // check for null before using the Mat.
        if (data == null || data.getData() == null) {
            return null;
        }
        Mat image = new Mat();
        // The stream is closed by try-with-resources; an IOException is only printed, and the
        // empty Mat created above is returned.
        try (InputStream is = activity.getContentResolver().openInputStream(data.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            // decodeStream gives null for data it cannot decode, which leaves the Mat empty.
            if (bitmap != null) {
                // OpenCV's bitmapToMat fills the Mat as 4-channel 8-bit RGBA.
                Utils.bitmapToMat(bitmap, image);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
}
