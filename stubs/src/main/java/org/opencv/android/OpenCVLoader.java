// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: the stand-in library is plain Java inside
// the app, so it is always found and nothing is loaded.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {

    public static boolean initDebug() {
        return true;
    }

    public static boolean initAsync(String version, Context appContext, BaseLoaderCallback callback) {
        callback.onManagerConnected(0);
        return true;
    }
}
