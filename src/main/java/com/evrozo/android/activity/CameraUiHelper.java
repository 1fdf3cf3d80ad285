/*
 * Keeps a window flag and a ToneGenerator in step with the activity's lifecycle. resume() sets the
 * keep-screen-on flag and creates the tone generator, and pause() clears the flag and releases the
 * generator. onSuccess() can only beep between those two calls.
 */
package com.evrozo.android.activity;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.WindowManager;

/**
 * What the camera screen does around the camera: the screen stays on while the camera runs, and a
 * recognised card is acknowledged with a short beep.
 */
public class CameraUiHelper {

    private final CameraActivity activity;
    private ToneGenerator toneGenerator;

    public CameraUiHelper(CameraActivity activity) {
        this.activity = activity;
    }

    public void resume() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (toneGenerator == null) {
            try {
                // If the platform cannot create the generator, the screen still works silently and
                // onSuccess() then does nothing.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    public void pause() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (toneGenerator != null) {
            // Released on pause so the audio resource is not held while the screen is away; the
            // next resume() builds a new one.
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void onSuccess() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }
}
