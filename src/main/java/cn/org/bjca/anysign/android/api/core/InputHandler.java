/*
 * Bound to the main looper, so it runs on the UI thread. It keeps no reference to the dialog, and
 * handleMessage is left as the Handler default.
 */
package cn.org.bjca.anysign.android.api.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The dialog's handler for recognition results. Recognition is off (BJCAAnySignOCRObj.PAD_DIS),
 * so no message is sent to it.
 */
class InputHandler extends Handler {

    InputHandler(SignCommentDialog dialog) {
        super(Looper.getMainLooper());
    }
}
