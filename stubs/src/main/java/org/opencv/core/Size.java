// Stand-in for OpenCV's org.opencv.core.Size.
package org.opencv.core;

/**
 * Unlike OpenCV's Size, this stub has no other constructors and no area, equality or copy methods.
 */
public class Size {
    public double width;
    public double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
