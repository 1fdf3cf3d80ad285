/*
 * Value object whose of() reduces both numbers by their greatest common divisor, so 1920:1080 and
 * 16:9 give equal objects. equals, hashCode and matches all rely on that reduced form. Being
 * Parcelable, it is written as x then y and read back in the same order.
 */
package com.evrozo.android.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width:height ratio in lowest terms, e.g. 4:3; parsed from "x:y" and kept in CameraView's saved state.
 */
public class AspectRatio implements Parcelable {

    private final int x;
    private final int y;

    public static AspectRatio of(int x, int y) {
        int a = x;
        int b = y;
        // Euclid's algorithm: for 1920 and 1080 the remainders go 840, 240, 120, 0, leaving a =
        // 120 and the ratio 16:9.
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return new AspectRatio(x / a, y / a);
    }

    public static AspectRatio parse(String s) {
        int colon = s.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        // Integer.parseInt throws NumberFormatException when either side is not a number, e.g.
        // "4:x".
        return of(Integer.parseInt(s.substring(0, colon)), Integer.parseInt(s.substring(colon + 1)));
    }

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float getRatio() {
        return (float) x / y;
    }

    public AspectRatio inverse() {
        return new AspectRatio(y, x);
    }

    public boolean matches(Size size) {
        // Cross-multiplies instead of dividing, so 1440x1080 matches 4:3 exactly with no float
        // rounding (1440*3 == 1080*4).
        return size.getWidth() * y == size.getHeight() * x;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote. It skips of() because every instance is
            // built reduced, by of() or by inverse() of a reduced ratio.
            return new AspectRatio(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
