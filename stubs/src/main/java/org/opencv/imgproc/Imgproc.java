// Stand-in for OpenCV's org.opencv.imgproc.Imgproc: the rotation matrix and the affine warp that
// QRScanActivity calls, computed in Java (nearest pixel, black outside the source).
package org.opencv.imgproc;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class Imgproc {
    private static final int CV_64FC1 = 6;

    /** Rotation by angle degrees (counter-clockwise on screen) about center, scaled: a 2x3 matrix. */
    public static Mat getRotationMatrix2D(Point center, double angle, double scale) {
        double alpha = scale * Math.cos(Math.toRadians(angle));
        double beta = scale * Math.sin(Math.toRadians(angle));
        Mat m = new Mat(2, 3, CV_64FC1);
        m.put(0, 0, alpha, beta, (1 - alpha) * center.x - beta * center.y,
                -beta, alpha, beta * center.x + (1 - alpha) * center.y);
        return m;
    }

    /** dst(x, y) = src(M^-1 (x, y)); dst is made dsize large with the type of src. */
    public static void warpAffine(Mat src, Mat dst, Mat M, Size dsize) {
        double[] m = new double[6];
        M.get(0, 0, m);
        // A zero determinant is not caught, so the inverse gets infinite or NaN terms, unlike
        // OpenCV, which then uses an all-zero inverse.
        double det = m[0] * m[4] - m[1] * m[3];
        double a = m[4] / det, b = -m[1] / det, d = -m[3] / det, e = m[0] / det;
        double c = -(a * m[2] + b * m[5]), f = -(d * m[2] + e * m[5]);

        int sw = src.cols(), sh = src.rows(), ch = src.channels();
        byte[] in = new byte[sw * sh * ch];
        src.get(0, 0, in);
        int w = (int) dsize.width, h = (int) dsize.height;
        byte[] out = new byte[w * h * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (int) Math.round(a * x + b * y + c);
                int sy = (int) Math.round(d * x + e * y + f);
                if (sx >= 0 && sy >= 0 && sx < sw && sy < sh) {
                    System.arraycopy(in, (sy * sw + sx) * ch, out, (y * w + x) * ch, ch);
                }
            }
        }
        dst.create(h, w, src.type());
        dst.put(0, 0, out);
    }
}
