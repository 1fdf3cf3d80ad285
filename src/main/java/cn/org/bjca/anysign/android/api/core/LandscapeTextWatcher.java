/*
 * Adds nothing to TextChangeListener, so every change refreshes the dialog's current-word hint.
 */
package cn.org.bjca.anysign.android.api.core;

/**
 * The landscape edit bar's changes, handled as in portrait.
 */
class LandscapeTextWatcher extends TextChangeListener {

    LandscapeTextWatcher(SignCommentDialog dialog) {
        super(dialog);
    }
}
