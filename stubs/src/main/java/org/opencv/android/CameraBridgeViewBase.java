// Stand-in for OpenCV's org.opencv.android.CameraBridgeViewBase: runs while enabled and permitted,
// hands each camera frame to the listener and shows the Mat the listener returns (nothing when it
// returns null).
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.opencv.core.Mat;

/**
 * Extends View and draws in onDraw, unlike OpenCV's, which is a SurfaceView drawing on its holder.
 */
public abstract class CameraBridgeViewBase extends View {

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    private CvCameraViewListener2 listener;
    private boolean enabled;
    private boolean permissionGranted;
    private boolean started;
    private Bitmap shown;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void setCameraPermissionGranted() {
        permissionGranted = true;
    }

    public void enableView() {
        // Only sets the flag and opens no camera, unlike OpenCV, where enabling connects the
        // camera once the surface exists.
        enabled = true;
    }

    public void disableView() {
        enabled = false;
        if (started) {
            started = false;
            if (listener != null) {
                listener.onCameraViewStopped();
            }
        }
    }

    /** Passes one camera frame (RGBA) through the listener; false when the camera is not running. */
    protected boolean deliverAndDrawFrame(final Mat rgba) {
        if (!enabled || !permissionGranted || listener == null) {
            return false;
        }
        if (!started) {
            started = true;
            listener.onCameraViewStarted(rgba.cols(), rgba.rows());
        }
        Mat result = listener.onCameraFrame(() -> rgba);
        if (result != null) {
            shown = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(result, shown);
            postInvalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown != null) {
            canvas.drawBitmap(shown, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
