/*
 * Checks AndroidUtils' two password rules with accepted and rejected samples, and checks that its
 * progress dialog is shown on the activity that asks for it even after an earlier activity was
 * destroyed while its dialog was showing.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidUtilsTest {

    @Test
    public void passwordFormIsSixToTwelveLettersOrDigits() {
        // Lengths 6 to 12 pass; "abc12" (5) and the 13-character sample fail, as do null, empty,
        // an underscore, a space and non-ASCII characters.
        for (String ok : new String[]{"123456", "abcDEF", "Abc123def456"}) {
            assertTrue(ok, AndroidUtils.isPasswordForm(ok));
        }
        for (String bad : new String[]{null, "", "abc12", "Abc123def4567", "abc_123", "abc 123", "密码123456"}) {
            assertFalse(bad, AndroidUtils.isPasswordForm(bad));
        }
    }

    @Test
    public void complexPasswordMixesThreeKindsOfCharacter() {
        // At least three of upper case, lower case, digits and symbols are needed; every two-kind
        // sample fails, and "Ab1!" (4) and the 13-character sample fail on length, while 6 and 12
        // pass.
        for (String ok : new String[]{"Abc123", "abc12!", "ABC12_", "Abc!@#", "Ab1!Ab1!Ab1!"}) {
            assertTrue(ok, AndroidUtils.isComplexPassword(ok));
        }
        for (String bad : new String[]{null, "", "abcDEF", "abc123", "ABC123", "abc!@#", "ABC!@#", "123!@#",
                "Ab1!", "Ab1!Ab1!Ab1!A"}) {
            assertFalse(bad, AndroidUtils.isComplexPassword(bad));
        }
    }

    @Test
    public void progressShowsOnTheActivityAskingAfterOneClosedWithItsProgressShowing() {
        // The first activity is destroyed with its dialog still showing, so the next call must
        // create a dialog on the second activity, which the base-context check confirms.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        AndroidUtils.showProgressDialog(first.get());
        first.get().finish();
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidUtils.showProgressDialog(second);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertSame(second, ((ContextWrapper) progress.getContext()).getBaseContext());
        AndroidUtils.closeProgressDialog();
        assertFalse(progress.isShowing());
    }
}
