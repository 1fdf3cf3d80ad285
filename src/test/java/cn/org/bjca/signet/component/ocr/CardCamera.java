/*
 * Fakes the camera hardware and draws synthetic ID card images for the OCR tests. The Robolectric
 * shadows replace three things: Camera, which remembers the opened instance and answers
 * takePicture with a preloaded JPEG; YuvImage.compressToJpeg, which converts NV21 to ARGB and then
 * JPEG; and the Matrix form of Bitmap.createBitmap, which rotates pixels by nearest neighbour.
 * picture draws an upright card, sensor turns it to the sensor's orientation, and nv21 or jpeg
 * encode it as a preview frame or a shot would arrive. Tests set ShadowCardCamera.picture before
 * pressing the shutter and pass nv21 frames to the opened camera's preview callback.
 */
package cn.org.bjca.signet.component.ocr;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * The camera device for the OCR tests, and the ID card pictures held up to it: a light card on a dark table
 * with its printed text in a QR code and a photo block at the right.
 */
public final class CardCamera {

    /**
     * Newline-separated label:value lines that are encoded into the card's QR code. The tests
     * compare the recognised fields with the values after the colons.
     */
    public static final String FRONT = "姓名:张三\n性别:男\n民族:汉\n出生:1949.12.31\n住址:北京市东城区示例路1号\n公民身份号码:11010519491231002X";
    public static final String BACK = "签发机关:北京市公安局东城分局\n有效期限:2015.01.01-2035.01.01";
    /**
     * The colour-card photo block. The head-image check compares its middle pixel against this
     * colour.
     */
    static final int PHOTO = 0xFF8D6E63;

    /** Camera.open is remembered, and takePicture hands over the JPEG the test put in front of the lens. */
    @Implements(Camera.class)
    public static class ShadowCardCamera extends ShadowCamera {
        /**
         * This field is static, so it holds whichever camera was opened last and is shared by all
         * tests in the JVM.
         */
        static Camera opened;
        /**
         * Starts empty, and tests replace it before each shutter press.
         */
        static byte[] picture = new byte[0];

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, synchronously and with the current picture. The
            // shutter and raw callbacks are never invoked.
            jpeg.onPictureTaken(picture, opened);
        }
    }

    /** The JPEG encoder of the device, which the JVM host lacks: NV21 to RGB to JPEG. */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        YuvImage yuv;

        @Implementation
        public boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // rect is ignored, and the whole frame is converted.
            int w = yuv.getWidth();
            int h = yuv.getHeight();
            byte[] nv21 = yuv.getYuvData();
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int l = nv21[y * w + x] & 0xFF;
                    // NV21 is a full-size Y plane followed by interleaved V,U pairs at half
                    // resolution both ways. For w=4 and h=4, pixel (3,1) reads its pair at 16 +
                    // 0*4 + 2 = 18, with V at 18 and U at 19.
                    int c = w * h + (y / 2) * w + (x & ~1);
                    int v = (nv21[c] & 0xFF) - 128;
                    int u = (nv21[c + 1] & 0xFF) - 128;
                    // BT.601 YUV to RGB, each channel clamped to 0..255 and packed as opaque ARGB.
                    argb[y * w + x] = 0xFF000000 | clamp(l + 1.402 * v) << 16
                            | clamp(l - 0.344 * u - 0.714 * v) << 8 | clamp(l + 1.772 * u);
                }
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /**
     * The device turns a bitmap through a Matrix (nearest pixel here); Robolectric's default graphics give such
     * a copy its size but no pixels.
     */
    @Implements(Bitmap.class)
    public static class ShadowTurningBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
            // Without a real transform, the default shadow's copy is enough.
            if (m == null || m.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
            }
            // The output size is the mapped bounds of the w x h region. A 90-degree turn of a
            // 40x30 region gives 30x40.
            RectF bounds = new RectF(0, 0, w, h);
            m.mapRect(bounds);
            // Mapping each output pixel back through the inverse leaves no holes, which forward
            // mapping of source pixels could.
            Matrix inverse = new Matrix();
            m.invert(inverse);
            float[] v = new float[9];
            inverse.getValues(v);
            int[] in = new int[w * h];
            src.getPixels(in, 0, w, x, y, w, h);
            int outW = Math.round(bounds.width());
            int outH = Math.round(bounds.height());
            int[] out = new int[outW * outH];
            for (int dy = 0; dy < outH; dy++) {
                for (int dx = 0; dx < outW; dx++) {
                    // Sampling at the pixel centre (+0.5) and flooring picks the nearest source
                    // pixel.
                    float px = bounds.left + dx + 0.5f;
                    float py = bounds.top + dy + 0.5f;
                    // Only the affine terms of the 3x3 row-major matrix are used, and perspective
                    // is ignored.
                    int sx = (int) Math.floor(v[0] * px + v[1] * py + v[2]);
                    int sy = (int) Math.floor(v[3] * px + v[4] * py + v[5]);
                    // Output pixels that map outside the source stay 0, which is transparent
                    // black.
                    if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
                        out[dy * outW + dx] = in[sy * w + sx];
                    }
                }
            }
            return Bitmap.createBitmap(out, outW, outH, src.getConfig());
        }
    }

    private static int clamp(double value) {
        // Clamps to 0..255, and the cast truncates toward zero, so 254.9 becomes 254.
        return (int) Math.max(0, Math.min(255, value));
    }

    /** An upright w x h picture with the card at rect; no text gives a card without a QR code. */
    public static int[] picture(int w, int h, Rect card, String text, boolean colour) {
        int[] px = new int[w * h];
        // A dark background around a lighter card gives the recogniser clear card edges.
        java.util.Arrays.fill(px, 0xFF303030);
        // A grey card (colour false) is what the retake test expects to be marked with image
        // property "1".
        fill(px, w, card, colour ? 0xFFD6E6F5 : 0xFFE0E0E0);
        // The photo block spans 64% to 92% of the card width and 15% to 78% of its height. A
        // 480x300 card at (60,50) gives a block from (367,95) to (501,284).
        fill(px, w, new Rect(card.left + card.width() * 64 / 100, card.top + card.height() * 15 / 100,
                card.left + card.width() * 92 / 100, card.top + card.height() * 78 / 100), colour ? PHOTO : 0xFF707070);
        if (text != null) {
            // The QR side is 72% of the card height. For that 300-high card it is 216 pixels,
            // placed from (108,92) to (324,308), inside the card and left of the photo.
            int size = card.height() * 72 / 100;
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // A one-module margin and the lowest error correction keep the modules large for the
            // given size.
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
                int left = card.left + card.width() * 10 / 100;
                int top = card.top + card.height() * 14 / 100;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        if (qr.get(x, y)) {
                            // The square is written without bounds checks, so the card must leave
                            // room for it inside the picture.
                            px[(top + y) * w + left + x] = 0xFF101010;
                        }
                    }
                }
            } catch (WriterException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return px;
    }

    private static void fill(int[] px, int w, Rect r, int colour) {
        for (int y = r.top; y < r.bottom; y++) {
            // The rect must lie inside the image, and right and bottom are exclusive.
            java.util.Arrays.fill(px, y * w + r.left, y * w + r.right, colour);
        }
    }

    public static byte[] jpeg(int[] px, int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** The upright picture as the sensor (turned 90 degrees against the display) sees it: h x w. */
    static int[] sensor(int[] px, int w, int h) {
        // Output is h wide and w tall, with upright pixel (x,y) placed at row w-1-x, column y. Of
        // a 3x2 picture, the top-right pixel (2,0) becomes the top-left one. A 90-degree sensor
        // must be turned clockwise to look upright again.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[(w - 1 - x) * h + y] = px[y * w + x];
            }
        }
        return out;
    }

    /** NV21 of a sensor picture of width w and height h. */
    static byte[] nv21(int[] px, int w, int h) {
        // The Y plane is w*h bytes, plus w*h/2 bytes of chroma. w and h must be even for the
        // layout to line up.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                // BT.601 luma.
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // Chroma is sampled from the top-left pixel of each 2x2 block. With x even,
                    // this index equals the decoder's (x & ~1) layout, V first and then U.
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    out[i + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return out;
    }
}
