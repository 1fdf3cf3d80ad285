/*
 * Callback that reports a camera permission request's outcome as a boolean.
 */
package cn.org.bjca.signet.unify.app.callback;

public interface CameraPermissionCallBack {
    public void onPermissionResult(boolean result);
}
