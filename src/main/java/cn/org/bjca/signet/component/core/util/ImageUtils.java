/*
 * Shrinks a photo file in place and always rewrites it as JPEG at quality 85, whatever its
 * original format.
 */
package cn.org.bjca.signet.component.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    private static final int MAX_SIDE = 1280;

    /**
     * 图片就地缩小到长边不超过 1280 像素, 存为 JPEG
     */
    public static void adjustImage(String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("图片无法解码");
        }
        // A 4000x3000 image gets scale 0.32 and becomes 1280x960. An 800x600 image keeps scale 1
        // but is still re-encoded.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap adjusted = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            adjusted.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }
}
