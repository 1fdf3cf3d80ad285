// Stand-in for OpenCV's org.opencv.android.BaseLoaderCallback: status 0 is success; the default
// handling of any other status closes the activity, which cannot run without the library.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;

public abstract class BaseLoaderCallback {
    protected Context mAppContext;

    public BaseLoaderCallback(Context context) {
        mAppContext = context;
    }

    public void onManagerConnected(int status) {
        // Finishes at once, unlike OpenCV, which first shows an error dialog.
        if (status != 0 && mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
