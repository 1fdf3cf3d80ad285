/*
 * A ViewAnimator that shows one child page at a time, chosen with setDisplayedChild; it adds no
 * touch handling, so pages change only from code.
 */
package cn.org.bjca.livecheckplugin.widget;

import android.content.Context;
import android.widget.ViewAnimator;

/**
 * The pages of the bottom panel (start, then the action step), one shown at a time; the screen
 * turns them, the user cannot swipe.
 */
public class StepViewPager extends ViewAnimator {

    public StepViewPager(Context context) {
        super(context);
    }
}
