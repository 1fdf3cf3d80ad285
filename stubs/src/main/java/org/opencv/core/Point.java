// Stand-in for OpenCV's org.opencv.core.Point: x and y under the short names a and b that
// QRScanActivity writes.
package org.opencv.core;

public class Point {
    public double a;
    public double b;

    public Point() {
    }
}
