// Stand-in for OpenCV's org.opencv.core.Point: x and y, which QRScanActivity writes.
package org.opencv.core;

public class Point {
    public double x;
    public double y;

    public Point() {
    }
}
