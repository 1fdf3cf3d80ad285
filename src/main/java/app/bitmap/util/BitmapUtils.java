/*
 * Converts images between Bitmap, Drawable, byte arrays, InputStreams and Base64 strings, and
 * picks a camera preview size close to the screen size. Most conversions go through a Bitmap:
 * drawables are drawn onto a new bitmap, bitmaps are compressed to PNG bytes (JPEG for Base64),
 * and bytes or streams are decoded with BitmapFactory. The preview-size path runs
 * findCameraPreviewSize, then selectPreviewSize, then parsePreviewSize, which share only the comma
 * pattern.
 */
package app.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Bitmap类图片工具类
 *
 * 支持Bitmap、Drawable、InputStream、byte间图片格式的相互转换,
 *
 * 支持Base64和Bitmap间的图片格式转转换
 */

public class BitmapUtils {
    /**
     * Splits the camera's size list, for example "1920x1080,1280x720", into single "WxH" entries.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Builds the target size from the default display, with the longer side always as x. A
     * 1080x1920 portrait screen becomes a 1920x1080 target, because camera sizes are matched
     * against that landscape shape.
     */
    public static Point findCameraPreviewSize(Camera mCamera, Context aContext){
        Point pointPreviewSize = new Point();
        Camera.Parameters cameraParameters = mCamera.getParameters();
        WindowManager manager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        Point point = new Point(display.getWidth(), display.getHeight());
        Point bestPreviewSize = new Point();

        //for some camera, may screen size is LANDSCAPE, but phone screen is portrait.
        if (point.x < point.y){
            bestPreviewSize.x = point.y;
            bestPreviewSize.y = point.x;
        }else{
            bestPreviewSize.x = point.x;
            bestPreviewSize.y = point.y;
        }

        // Never null: selectPreviewSize falls back to the target rounded down to multiples of 8.
        return selectPreviewSize(cameraParameters, bestPreviewSize);
    }

    /**
     * drawable转换成byte[]
     *
     */
    public static byte[] drawableToBytes(Drawable drawable) {
        // PNG bytes from a drawable rendered at its intrinsic size; see drawableToBitmap for the
        // size requirement.
        return bitmapToBytes(drawableToBitmap(drawable));
    }

    /**
     * drawable转换成InputStream
     *
     */
    public static InputStream drawableToStream(Drawable drawable) {
        return bitmapToStream(drawableToBitmap(drawable), 100);
    }

    /**
     * bitmap转换成byte[]
     *
     */
    public static byte[] bitmapToBytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * InputStream转换成Drawable
     *
     */
    public static Drawable streamToDrawable(InputStream in) {
        return bitmapToDrawable(streamToBitmap(in));
    }

    /**
     * byte[]转换成Drawable
     *
     */
    public static Drawable bytesToDrawable(byte[] b) {
        return bitmapToDrawable(bytesToBitmap(b));
    }

    /**
     * byte[]转换成Bitmap
     *
     */
    public static Bitmap bytesToBitmap(byte[] b) {
        // An empty array gives null without decoding, a null array throws on b.length, and
        // undecodable bytes also give null from BitmapFactory.
        return b.length != 0 ? BitmapFactory.decodeByteArray(b, 0, b.length) : null;
    }

    /**
     * bitmap转换成Base64编码
     *
     */
    public static String bitmapToBase64(Bitmap bitmap){
        // A null bitmap returns null. JPEG has no alpha channel, so transparent pixels are not
        // kept.
        String res = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // full data. The second flush and close in finally are likewise harmless.
                byte[] bitmapBytes = baos.toByteArray();
                // DEFAULT output contains line breaks; base64ToBitmap decodes with the same flag.
                res = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return  res;
    }

    /**
     * bitmap转换成Drawable
     *
     */
    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return new BitmapDrawable(bitmap);
    }

    /**
     * inputStream转换成byte[]
     *
     */
    public static byte[] streamToBytes(InputStream is) throws IOException {
        // Copies in 4096-byte chunks until read returns -1. The stream is not closed here, so the
        // caller must close it.
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = is.read(buffer, 0, 4096)) != -1) {
            outstream.write(buffer, 0, len);
        }
        return outstream.toByteArray();
    }

    /**
     * Tries the "preview-size-values" key first and "preview-size-value" second. If neither
     * parses, the target is rounded down to multiples of 8: 1917x1079 gives 239<<3 = 1912 and
     * 134<<3 = 1072.
     */
    private static Point selectPreviewSize(Camera.Parameters cameraParameters, Point point){
        String previewSizeValueString = cameraParameters.get("preview-size-values");
        if (previewSizeValueString == null){
            previewSizeValueString = cameraParameters.get("preview-size-value");
        }

        Point cameraResolution = null;
        if (previewSizeValueString != null){
            cameraResolution = parsePreviewSize(previewSizeValueString, point);
        }

        if (cameraResolution == null){
            cameraResolution = new Point((point.x >> 3) << 3, (point.y >> 3) << 3);
        }

        return cameraResolution;
    }
    /**
     * Picks the entry with the smallest |dx|+|dy| from the target. An exact match stops the
     * search. Ties keep the earlier entry because the comparison is strict. For a 1920x1080 target
     * with "1280x720,1920x1088", the diffs are 1000 and 8, so 1920x1088 wins.
     */
    private static Point parsePreviewSize(CharSequence previewSizeValueString, Point point){
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (String previewSize: COMMA_PATTERN.split(previewSizeValueString)){
            previewSize = previewSize.trim();
            // Only a lowercase 'x' separates width and height; entries without one are skipped.
            int dimPos = previewSize.indexOf('x');
            if (dimPos < 0){
                continue;
            }

            int newX;
            int newY;
            try{
                newX = Integer.parseInt(previewSize.substring(0, dimPos));
                newY = Integer.parseInt(previewSize.substring(dimPos + 1));
            }catch (NumberFormatException nfe){
                // Entries with non-numeric parts are skipped instead of failing the whole list.
                continue;
            }

            int newDiff = Math.abs(newX - point.x) + Math.abs(newY - point.y);
            if (newDiff == 0){
                bestX = newX;
                bestY = newY;
                break;
            }else if (newDiff < diff){
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }
        }

        // bestX and bestY stay 0 when nothing parsed, so null tells the caller to use its
        // fallback.
        if (bestX > 0 && bestY > 0){
            return new Point(bestX, bestY);
        }

        return null;
    }

    /**
     * Rotates about the origin with filtering enabled. For angles that are not multiples of 90,
     * the returned bitmap takes the bounding box of the rotated image, so its size changes.
     */
    public static Bitmap rotateBitmap(int angle,Bitmap bitmap){
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }
    /**
     * Base64编码转换成Bitmap
     *
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Malformed Base64 throws IllegalArgumentException; valid Base64 that is not an image
        // returns null.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * bitmap转换成inputStream
     *
     */
    public static InputStream bitmapToStream(Bitmap bm, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Despite the quality parameter, PNG output ignores it.
        bm.compress(Bitmap.CompressFormat.PNG, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * inputStream转换成Bitmap
     *
     */
    public static Bitmap streamToBitmap(InputStream is) {
        // Returns null if the data cannot be decoded; the stream is left open.
        return BitmapFactory.decodeStream(is);
    }

    /**
     * byte[]转换成InputStream
     *
     */
    public static InputStream bytesToStream(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    public static Bitmap drawableToBitmap(Drawable d) {
        // Any drawable that is not opaque gets ARGB_8888; opaque ones use the smaller RGB_565 with
        // no alpha. createBitmap throws when the intrinsic width or height is not positive, as
        // with drawables that report -1.
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Sets the caller's drawable bounds to its intrinsic size; this change stays after the
        // call returns.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        return bitmap;
    }
}
