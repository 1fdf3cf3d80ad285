/*
 * Adds nothing to EditClickListener, so landscape hides the keyboard the same way.
 */
package cn.org.bjca.anysign.android.api.core;

/**
 * The landscape edit bar's clicks, handled as in portrait.
 */
class LandscapeClickListener extends EditClickListener {

    LandscapeClickListener(SignCommentDialog dialog) {
        super(dialog);
    }
}
