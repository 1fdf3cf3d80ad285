/*
 * Adds nothing to InputTimeUpListener, so landscape words are made the same way.
 */
package cn.org.bjca.anysign.android.api.core;

/**
 * The landscape pad's rest, handled as in portrait.
 */
class TimeUpListener extends InputTimeUpListener {

    TimeUpListener(SignCommentDialog dialog) {
        super(dialog);
    }
}
