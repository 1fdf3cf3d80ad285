// Stand-in for OpenCV's org.opencv.core.Mat (the native library does not load on the JVM): a matrix
// holding its pixels in Java arrays, 8-bit or 64-bit float channels.
package org.opencv.core;

public class Mat {
    private static final int CV_64F = 6;

    private int rows;
    private int cols;
    private int type;
    private byte[] bytes;
    private double[] doubles;

    public Mat() {
    }

    public Mat(int rows, int cols, int type) {
        create(rows, cols, type);
    }

    public void create(int rows, int cols, int type) {
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        int n = rows * cols * channels();
        // Allocates fresh zeroed data on every call, unlike OpenCV, which keeps the buffer when
        // size and type are unchanged.
        bytes = (type & 7) == CV_64F ? null : new byte[n];
        doubles = (type & 7) == CV_64F ? new double[n] : null;
    }

    public int type() {
        return type;
    }

    public int channels() {
        return (type >> 3) + 1;
    }

    public int cols() {
        return cols;
    }

    public int rows() {
        return rows;
    }

    public void release() {
        rows = 0;
        cols = 0;
        bytes = null;
        doubles = null;
    }

    /** Copies data.length values starting at element (row, col), row by row. */
    public int get(int row, int col, byte[] data) {
        // No type check: reading bytes from a 64-bit Mat meets a null array, unlike OpenCV, which
        // throws an UnsupportedOperationException.
        System.arraycopy(bytes, (row * cols + col) * channels(), data, 0, data.length);
        return data.length;
    }

    public int put(int row, int col, byte[] data) {
        System.arraycopy(data, 0, bytes, (row * cols + col) * channels(), data.length);
        return data.length;
    }

    public int get(int row, int col, double[] data) {
        System.arraycopy(doubles, (row * cols + col) * channels(), data, 0, data.length);
        return data.length;
    }

    public int put(int row, int col, double... data) {
        System.arraycopy(data, 0, doubles, (row * cols + col) * channels(), data.length);
        return data.length;
    }
}
