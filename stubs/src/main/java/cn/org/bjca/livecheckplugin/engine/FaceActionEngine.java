// Stand-in for the face-action (liveness) detection engine, a native device library that the
// live-check plugin hands its camera frames to. It judges the frames itself, plainly: the face is
// the bright part of the frame's luma, the eyes and the mouth are the dark parts of two bands of it.
package cn.org.bjca.livecheckplugin.engine;

public class FaceActionEngine {

    public static final int ACTION_BLINK = 1;
    public static final int ACTION_OPEN_MOUTH = 2;
    public static final int ACTION_SHAKE_HEAD = 3;

    private static final int BRIGHT = 128;
    private static final int DARK = 80;

    /**
     * The face in the first frame of the current action: centre x, centre y, dark share of the eye
     * band, dark share of the mouth band.
     */
    private float[] baseline;

    public boolean hasFace(byte[] nv21, int width, int height) {
        return locate(nv21, width, height) != null;
    }

    public void startAction() {
        baseline = null;
    }

    /**
     * True when this frame, against the first one since startAction, shows the action: the eyes
     * shut, the mouth opened, or the face moved sideways by a tenth of the frame.
     */
    public boolean isActionDone(byte[] nv21, int width, int height, int action) {
        float[] face = locate(nv21, width, height);
        if (face == null) {
            return false;
        }
        if (baseline == null) {
            baseline = face;
            return false;
        }
        switch (action) {
            case ACTION_BLINK:
                return face[2] < baseline[2] - 0.08f;
            case ACTION_OPEN_MOUTH:
                return face[3] > baseline[3] + 0.08f;
            case ACTION_SHAKE_HEAD:
                return Math.abs(face[0] - baseline[0]) > width * 0.1f;
            default:
                return false;
        }
    }

    private static float[] locate(byte[] nv21, int width, int height) {
        int count = 0;
        long sumX = 0;
        long sumY = 0;
        int left = width;
        int right = -1;
        int top = height;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((nv21[y * width + x] & 0xff) > BRIGHT) {
                    count++;
                    sumX += x;
                    sumY += y;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (count < width * height / 20 || count > width * height * 9 / 10) {
            return null;
        }
        int faceHeight = bottom - top;
        return new float[]{(float) sumX / count, (float) sumY / count,
                darkShare(nv21, width, left, right, top + faceHeight * 25 / 100, top + faceHeight * 45 / 100),
                darkShare(nv21, width, left, right, top + faceHeight * 65 / 100, top + faceHeight * 85 / 100)};
    }

    private static float darkShare(byte[] nv21, int width, int left, int right, int top, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x <= right; x++) {
                if ((nv21[y * width + x] & 0xff) < DARK) {
                    dark++;
                }
            }
        }
        return (float) dark / Math.max(1, (right - left + 1) * (bottom - top));
    }
}
