/*
 * Drives SignCommentDialog in each CommentInputType and checks what it produces. Each test builds
 * the dialog through show, writes on its pads or panel with the Touch helpers, and presses buttons
 * picked by their position in the root view. It then checks how often the confirm listener ran,
 * the prompt texts, and the number of lines and texts recorded on the result bitmaps. The Touch
 * shadows registered in the config make that count possible: they record every line and text drawn
 * on a bitmap's Canvas in the bitmap's description.
 */
package cn.org.bjca.anysign.android.api.core;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static cn.org.bjca.anysign.android.api.core.Touch.ink;
import static cn.org.bjca.anysign.android.api.core.Touch.tap;
import static cn.org.bjca.anysign.android.api.core.Touch.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.org.bjca.anysign.android.api.core.UI.SignPanelView;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application is enough here, and the three Touch shadows must be listed so that drawing
 * on dialog bitmaps leaves entries that ink can count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {Touch.InkCanvas.class, Touch.InkBitmap.class, Touch.SizedFont.class})
public class SignCommentDialogTest {

    private Activity activity;
    // Counts calls of the confirm listener that show installs. JUnit makes a new instance for each
    // test, so the count starts at zero every time.
    private int confirms;

    @Before
    public void setUp() {
        // The activity goes through its full setup so it can take the dialog's root view as
        // content, and so the cancel test can check isFinishing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Sets the listener before buildLayoutByType, then places the static root view in the test
    // activity and idles the main looper, so tasks posted while the layout was built run before
    // any touch arrives.
    private SignCommentDialog show(CommentInputType type, CommentObj obj) {
        SignCommentDialog dialog = new SignCommentDialog(type, activity, obj);
        dialog.setOnConfirmListener(() -> confirms++);
        dialog.buildLayoutByType();
        activity.setContentView(SignCommentDialog.getRootView());
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static CommentObj comment(String commitment, CommentInputType type) {
        CommentObj obj = new CommentObj();
        obj.commitment = commitment;
        obj.mass_dlg_type = type;
        return obj;
    }

    /** Writes a word on the pad and lets the pen rest until the pad hands it on. */
    private static void writeAndRest(BJCAAnySignCmd526TouchViewForApi pad) {
        // Passing the pad's own width makes the cross span 20 to 80 percent of the pad. The 1.1 s
        // idle moves the main-looper clock past the delay the pad waits after the pen lifts, so
        // the test relies on that delay being shorter.
        word(pad, pad.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static BJCAAnySignCmd526TouchViewForApi pad(int index) {
        // find lists views in depth-first layout order, so index 0 is the first pad laid out.
        return find(SignCommentDialog.getRootView(), BJCAAnySignCmd526TouchViewForApi.class).get(index);
    }

    @Test
    public void normalCopiesTheCommitmentWordByWordAndPrintsPunctuation() {
        // With "同意。" the prompt starts on the first character. After one word it shows "意", and
        // after two the completion message replaces it.
        CommentObj obj = comment("同意。", CommentInputType.Normal);
        obj.lineMax = 3;
        SignCommentDialog dialog = show(CommentInputType.Normal, obj);
        writeAndRest(pad(0));
        assertEquals("意", dialog.bgTextView.getText().toString());
        writeAndRest(pad(0));

        assertEquals("您已输入完毕！", dialog.commitmentView.getText().toString());
        // The second ImageButton in layout order is the confirm button for the Normal layout.
        tap(find(SignCommentDialog.getRootView(), ImageButton.class).get(1));
        assertEquals(1, confirms);
        Bitmap result = dialog.getResultBitmap();
        // The result is one row of written words, as high as a single word.
        assertEquals(dialog.wordHeight, result.getHeight());
        assertTrue(ink(dialog.bitmapList.get(0)) > 0);
        // The result holds exactly the ink of the two written bitmaps plus one Text entry, because
        // "。" is printed in the result rather than written.
        assertEquals(ink(dialog.bitmapList.get(0)) + ink(dialog.bitmapList.get(1)) + 1, ink(result));
        assertTrue(shadowOf(result).getDescription().contains("Text 。"));
    }

    @Test
    public void normalConfirmNeedsEveryWordAndDeleteTakesPunctuationWithTheWordBefore() {
        // "同意。好" needs three written words. After two words, "好" is still to come, so confirm must
        // be refused.
        SignCommentDialog dialog = show(CommentInputType.Normal, comment("同意。好", CommentInputType.Normal));
        List<ImageButton> buttons = find(SignCommentDialog.getRootView(), ImageButton.class);
        writeAndRest(pad(0));
        writeAndRest(pad(0));
        // Three entries after two written words: "。" takes its own slot after "意".
        assertEquals(3, dialog.bitmapList.size());
        assertEquals("好", dialog.bgTextView.getText().toString());
        tap(buttons.get(1));
        assertEquals(0, confirms);

        // The first ImageButton deletes. One press drops both "。" and the "意" before it, leaving
        // only "同", so the prompt goes back to "意". The idle runs the update it posts.
        tap(buttons.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dialog.bitmapList.size());
        assertEquals("意", dialog.bgTextView.getText().toString());
    }

    @Test
    public void normalCancelClosesWithoutResult() {
        show(CommentInputType.Normal, comment("同意", CommentInputType.Normal));
        writeAndRest(pad(0));
        // The third ImageButton cancels: the activity finishes and the listener never runs.
        tap(find(SignCommentDialog.getRootView(), ImageButton.class).get(2));
        assertTrue(activity.isFinishing());
        assertEquals(0, confirms);
    }

    @Test
    @Config(qualifiers = "land")
    public void normalInLandscapeConfirmsFromTheTitleBar() {
        // With the landscape qualifier the dialog reports isPortrait false and builds the
        // title-bar layout, whose second Button confirms.
        SignCommentDialog dialog = show(CommentInputType.Normal, comment("好", CommentInputType.Normal));
        assertFalse(dialog.isPortrait);
        writeAndRest(pad(0));
        find(SignCommentDialog.getRootView(), Button.class).get(1).performClick();
        assertEquals(1, confirms);
        assertTrue(ink(dialog.getResultBitmap()) > 0);
    }

    @Test
    public void whiteBoardFitsTheWritingIntoTheArea() {
        // An empty commitment with a 300 by 100 area and one line. The result must fit inside that
        // area whatever size the writing had on the panel.
        CommentObj obj = comment("", CommentInputType.WhiteBoard);
        obj.lineMax = 1;
        obj.single_width = 300;
        obj.single_height = 100;
        SignCommentDialog dialog = show(CommentInputType.WhiteBoard, obj);
        SignPanelView panel = find(SignCommentDialog.getRootView(), SignPanelView.class).get(0);
        List<ImageButton> buttons = find(SignCommentDialog.getRootView(), ImageButton.class);
        word(panel, 200);
        // The second ImageButton wipes the panel, so the confirm right after it is refused and
        // confirms stays 0.
        tap(buttons.get(1));
        tap(buttons.get(0));
        assertEquals(0, confirms);

        word(panel, 200);
        tap(buttons.get(0));
        assertEquals(1, confirms);
        Bitmap result = dialog.getResultBitmap();
        // The height is the area's 100. The width may shrink below 300 but never exceeds it.
        assertEquals(100, result.getHeight());
        assertTrue(result.getWidth() <= 300);
        // The second word's two strokes of four points; the first was wiped.
        assertEquals(8, ink(result));
    }

    /** Two fingers moved up from y0 to y1. */
    private static void twoFingerDrag(View view, float y0, float y1) {
        // Pointer ids 0 and 1 at x 50 and 150, both at the same y. No ACTION_DOWN or ACTION_UP is
        // sent, only the second finger's down and then one move.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (float y : new float[]{y0, y1}) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = 50;
            at[1].x = 150;
            at[0].y = at[1].y = y;
            // The first pass reports pointer index 1 going down (ACTION_POINTER_DOWN with 1 in the
            // pointer-index bits); the second pass moves both fingers to y1.
            int action = y == y0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // obtain's arguments after the coordinates are meta state 0, button state 0, x and y
            // precision 1, device 0, edge flags 0, source 0 and flags 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void scrollableWritesOnASheetTwoFingersScroll() {
        SignCommentDialog dialog = show(CommentInputType.Scrollable, comment("同意", CommentInputType.Scrollable));
        SignPanelView panel = find(SignCommentDialog.getRootView(), SignPanelView.class).get(0);
        // Both fingers move up from 300 to 100, so the panel scrolls its content by the 200 px
        // they travelled.
        twoFingerDrag(panel, 300, 100);
        assertEquals(200, panel.getScrollY());
        word(panel, 200);
        // The word's first segment is (40,40)-(80,80) in view coordinates. It lands on the sheet
        // shifted by the scroll of 200, which shows that ink goes onto the whole sheet and not the
        // visible window.
        assertTrue(shadowOf(dialog.getScrollableBitmap()).getDescription().contains("Line (40,240)-(80,280)"));
        tap(find(SignCommentDialog.getRootView(), ImageButton.class).get(0));
        assertEquals(1, confirms);
        assertEquals(8, ink(dialog.getResultBitmap()));
        // The scrollable sheet is twice as tall as the panel's layout height.
        assertEquals(2 * panel.getLayoutParams().height, dialog.getScrollableBitmap().getHeight());
    }

    @Test
    public void doubleViewJoinsTheWordsOfBothBoxes() {
        SignCommentDialog dialog = show(CommentInputType.DoubleView, comment("", CommentInputType.DoubleView));
        // Each pad of the DoubleView gets one cross. The third Button in layout order confirms.
        word(pad(0), pad(0).getWidth());
        word(pad(1), pad(1).getWidth());
        List<Button> buttons = find(SignCommentDialog.getRootView(), Button.class);
        buttons.get(2).performClick();

        assertEquals(1, confirms);
        Bitmap result = dialog.getResultBitmap();
        assertEquals(pad(0).getHeight(), result.getHeight());
        // The joined result is as high as a pad and wider than one pad but narrower than two, so
        // the two words are not laid side by side at full pad width.
        assertTrue(result.getWidth() > pad(0).getWidth() && result.getWidth() < 2 * pad(0).getWidth());
        // Two words of 8 lines each.
        assertEquals(16, ink(result));
    }

    @Test
    public void optionalFillsTheBlanksPageByPage() {
        CommentObj obj = comment("本人已阅读并同意", CommentInputType.Optional);
        // Two blanks in "本人已阅读并同意". From the counts below, characters 0, 1, 3 and 4 are written
        // and the other four are printed.
        obj.indexObjs = new IndexObj[]{new IndexObj(0, 1), new IndexObj(3, 4)};
        SignCommentDialog dialog = show(CommentInputType.Optional, obj);
        // The finish button is hidden on the first page and appears only on the last.
        assertEquals(View.GONE, dialog.finishButton.getVisibility());
        word(pad(0), pad(0).getWidth());
        word(pad(1), pad(1).getWidth());
        tap(dialog.nextPageButton);
        // Page two's prompt "阅" is the fourth character, where the second blank starts.
        assertEquals("阅", dialog.bgTextView.getText().toString());
        assertEquals(View.VISIBLE, dialog.finishButton.getVisibility());

        word(pad(0), pad(0).getWidth());
        tap(dialog.finishButton);
        // With only one of page two's pads filled, finish is refused.
        assertEquals(0, confirms);
        word(pad(1), pad(1).getWidth());
        tap(dialog.finishButton);
        assertEquals(1, confirms);
        Bitmap result = dialog.getResultBitmap();
        // The joined result of eight characters is 600 px wide.
        assertEquals(600, result.getWidth());
        // Four written words of eight lines and the four printed characters between them.
        assertEquals(4 * 8 + 4, ink(result));
        assertTrue(shadowOf(result).getDescription().contains("Text 已"));
    }

    @Test
    public void helpersRenderTextAndWidenAscii() {
        SignCommentDialog dialog = new SignCommentDialog(CommentInputType.Scrollable, activity, comment("同意", CommentInputType.Scrollable));
        // The height of the text bitmap equals the size passed in, here 100, and its description
        // ends with the drawn text.
        Bitmap text = dialog.createTextBitmap("签", Color.BLACK, 100);
        assertEquals(100, text.getHeight());
        assertTrue(shadowOf(text).getDescription().endsWith("Text 签"));
        // ASCII letters and digits map to their full-width forms, the space maps to the
        // ideographic space, and "中" is already full width so it stays as it is.
        assertEquals("Ａ　ｂ１中", dialog.toFullWidth("A b1中"));
    }
}
