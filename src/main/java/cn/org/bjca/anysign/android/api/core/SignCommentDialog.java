/*
 * Builds a handwriting input screen for a commitment text and turns what the user writes into one
 * result bitmap. The layout is one of five modes chosen by CommentInputType: Normal, WhiteBoard,
 * Scrollable, DoubleView or Optional. The constructor copies settings from a CommentObj or
 * SealCommentObj into a SignDialogAttribute and derives per-character cell sizes and screen-based
 * view sizes. buildLayoutByType then builds that mode's view tree into the static rootView, which
 * callers fetch with getRootView. Listener and handler objects are handed this instance, giving
 * them its package-private state and steps. getResultBitmap builds the output through the same
 * mode switch, so it needs a prior build of that mode and the user's input.
 */
package cn.org.bjca.anysign.android.api.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.bjca.anysign.android.api.Interface.OnConfirmListener;
import cn.org.bjca.anysign.android.api.config.ConfigManager;
import cn.org.bjca.anysign.android.api.core.UI.BackgroundGridView;
import cn.org.bjca.anysign.android.api.core.UI.Interface.SignCallbacks;
import cn.org.bjca.anysign.android.api.core.UI.SignPanelView;
import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.SealCommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.SignDialogAttribute;
import cn.org.bjca.anysign.android.api.core.utils.DisplayUtils;
import cn.org.bjca.anysign.component.signatureview.consts.AnySignImgType;
import cn.org.bjca.anysign.core.BJCAAnySignGenUtil;
import cn.org.bjca.anysign.core.BJCAAnySignOCRObj;
import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;
import cn.org.bjca.anysign.core.UI.BJCAAnySignCustomizedEditText;
import cn.org.bjca.anysign.core.UI.BJCADoubleSignatureView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * State for one dialog. rootView and isEditing are static, so every instance shares them, and the
 * most recent build replaces the view that getRootView returns.
 */
public class SignCommentDialog {

    private static final int ONE = 1;
    /**
     * Two writing boxes appear per page in Optional mode. They show the displayText positions
     * pageIndex and pageIndex + 1, and pageIndex / BOXES_PER_PAGE is the page number that
     * highlightSpan and updatePageButtons work with.
     */
    private static final int BOXES_PER_PAGE = 2;
    private static final int THREE = 3;
    private static final int FOUR = 4;
    private static final int FIVE = 5;
    private static final int SIX = 6;

    private static final int NEG_TWO = -2;
    private static final int NEG_ONE = -1;
    private static final int DEFAULT_GAP = 20;

    private static final int MAX_BITMAP_SIZE = 100;
    private static final int COLUMN_COUNT = 4;
    /**
     * Relative size for the highlighted commitment character when no current edit-bar size is
     * configured, that is, when the size holds the -1 sentinel.
     */
    private static final float SMALL_TEXT_SCALE = 1.8F;
    /**
     * Replaced by every build method. A build that throws part way leaves whatever it had already
     * assigned here.
     */
    private static LinearLayout rootView;

    /**
     * bitmapHeight is the height of the larger glyph image that sendBitmapsToHandler renders.
     * createTextBitmap declares a local bitmapWidth that hides this field.
     */
    static int bitmapWidth = 200;
    static int bitmapHeight = 200;
    private static final int MIN_SIZE_SMALL = 7;
    private static final int MIN_SIZE_MEDIUM = 8;
    /**
     * Public and static, so it is shared across instances. The constructor and buildNormalLayout
     * both reset it to false.
     */
    public static boolean isEditing = false;
    private static final int PADDING_DEFAULT = 15;
    private static final int TOP_BAR_HEIGHT = 55;

    private static final int BUTTON_SIZE = 50;
    private static final int BUTTON_SIZE_ALT = 50;
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 40;

    TextView commitmentView;
    TextView bgTextView;
    OnConfirmListener confirmListener;
    CharSequence commitmentText;

    private SignDialogAttribute dialogAttribute;
    CommentObj commentObj;

    private int dialogWidth;
    private int paddingSmall;
    private int commitWidth;
    private int commitHeight;
    private int editWidth;
    private int editHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int topBarHeight;
    private int bottomBarHeight;
    private int deleteWidth;
    private int deleteHeight;
    LinearLayout prevPageButton;
    LinearLayout nextPageButton;
    LinearLayout cancelButton;
    LinearLayout finishButton;
    TextView wordHintView;
    BackgroundGridView backgroundView;
    boolean isFinished;
    String tag;
    Bitmap doubleViewBitmap;
    BJCAAnySignCmd526TouchViewForApi secondSignView;
    /**
     * interceptBitmaps, fixedBitmaps and pointsRecords are sized to displayText in
     * buildOptionalLayout and indexed by box position. saveCurrentStrokes fills them, and a slot
     * stays null until its box gets at least five recorded points.
     */
    Bitmap[] interceptBitmaps;
    Bitmap[] fixedBitmaps;
    ImageButton redoButton1;
    ImageButton redoButton2;
    TextView wordView2;
    String[] pointsRecords;
    /**
     * Holds one character per Optional-mode writing box: the marked characters in order, with an
     * ideographic space after each run of odd length, so every run fills whole pages of two.
     */
    SpannableStringBuilder displayText;
    /**
     * Runs parallel to displayText. For each box it holds the index of that box's character in
     * spannedText, or -1 for a padding box.
     */
    private ArrayList<Integer> spanIndexes;
    /**
     * The full commitment with each marked run wrapped in bracket characters. indexMap has exactly
     * one entry per character of it.
     */
    SpannableStringBuilder spannedText;
    /**
     * One entry per spannedText character: -1 for plain text and -2 for a bracket. A marked
     * character first holds its commitment index, then, after the renumbering in
     * buildOptionalLayout, the 1-based number of its run.
     */
    ArrayList<Integer> indexMap;
    SignPanelView signView;
    BJCAAnySignCmd526TouchViewForApi signPad;
    BJCAAnySignCustomizedEditText inputEdit;

    /**
     * Kept unless the constructor receives one of the five known types; a null type leaves this
     * default in place.
     */
    private CommentInputType inputType = CommentInputType.Scrollable;

    /**
     * Given in design units and converted to pixels in place by initScreenSize. It is then used as
     * the button gap in the scrollable layout.
     */
    private int maxHeight = 200;

    public boolean isConfirmed = false;

    int textLength = 40;
    boolean isClosing = false;
    private boolean isCapturing = false;

    /**
     * Per-character cell size in pixels, set by initAttributes. It stays -1 in DoubleView mode,
     * because that branch returns before computing it.
     */
    public int wordWidth = -1;
    public int wordHeight = -1;
    public boolean isPortrait = true;
    int currentPage = 0;
    List<Bitmap> bitmapList = new ArrayList<>();
    boolean isDirty = false;
    boolean isReady = false;
    boolean isLocked = false;
    boolean isShowing = false;
    /**
     * Filler character for a box that has nothing to copy. Several methods find padding boxes by
     * comparing a one-character slice with this string.
     */
    private final String ideographicSpace = "　";
    /**
     * Holds only the marked characters of the commitment, in order, with no padding. Its length
     * sizes the per-character arrays in getResultBitmap.
     */
    private SpannableStringBuilder textBuffer = new SpannableStringBuilder();
    /**
     * Position of the first box on the current Optional page. It stays -1 until
     * buildOptionalLayout sets it to 0.
     */
    int pageIndex = -1;
    boolean isDestroyed = false;
    boolean isDone = false;
    /**
     * Receives the message with what = 1 that sendBitmapsToHandler posts, which carries a list of
     * two glyph bitmaps.
     */
    Handler uiHandler = new UiMessageHandler(this);
    Handler inputHandler = new InputHandler(this);
    Context context;
    ConfigManager configManager;
    private int buttonWidth;
    private int buttonHeight;
    /**
     * Created in the constructor from the cell size that initAttributes computes.
     * buildWhiteBoardLayout later overwrites its width and height with the whole writing area.
     */
    private SignCallbacks.MassWordParams massWordParams;

    /**
     * Sets up sizes but builds no views, so buildLayoutByType must follow. dialogObj goes to
     * initAttributes, which needs a non-null CommentObj or SealCommentObj. A type outside the five
     * known values, or null, leaves the Scrollable default, since every enum comparison is false
     * for null.
     */
    public SignCommentDialog(CommentInputType type, Context ctx, Object dialogObj)	{
        if ((type != null && (type == CommentInputType.Scrollable || type == CommentInputType.WhiteBoard))
                || type == CommentInputType.Normal || type == CommentInputType.DoubleView
                || type == CommentInputType.Optional)
        {
            this.inputType = type;
        }

        this.context = ctx;
        this.configManager = ConfigManager.getInstance(ctx);

        // Clears the shared static flag, which an earlier instance may have left set.
        isEditing = false;

        // Must run before massWordParams is built below, because it sets wordWidth and wordHeight.
        // It also reads inputType, so the type check above has to come first.
        initAttributes(dialogObj);
        configManager.checkNeedReConfig();

        // The scaled button sizes are read only after checkNeedReConfig has run.
        this.buttonWidth = configManager.getFlexablePxSize(BUTTON_WIDTH);
        this.buttonHeight = configManager.getFlexablePxSize(BUTTON_HEIGHT);

        if (dialogAttribute.mass_word_width <= 0) {
            dialogAttribute.mass_word_width = 600;
        } else if (dialogAttribute.mass_word_height <= 0) {
            dialogAttribute.mass_word_height = 50;
        } else if (dialogAttribute.mass_words_in_single_line <= 0) {
            dialogAttribute.mass_words_in_single_line = 25;
        }

        // In DoubleView mode, wordWidth and wordHeight are still -1 at this point.
        massWordParams = new SignCallbacks.MassWordParams(wordWidth, wordHeight, dialogAttribute.mass_words_in_single_line);
        // Runs last because it needs configManager; it derives the view sizes from the current
        // default display.
        initScreenSize();
    }

    /**
     * Searches for a cell height s at which the Optional result fits into single_width by
     * single_height. Marked characters take their bitmap's aspect ratio at height s, plain
     * characters (-1) take an s by s square, brackets (-2) take no space, and rows wrap at
     * single_width. bitmaps needs one non-null entry per indexMap entry of 0 or above, in order,
     * because j advances only on those. The first fitting s is returned; otherwise s shrinks by
     * 10% per try.
     */
    private double computeFitScale(Bitmap[] bitmaps, int wordCount) {
        int wordsPerLine = dialogAttribute.mass_words_in_single_line;
        // The starting guess assumes wordsPerLine characters per row. Example: single_height 300,
        // wordCount 50 and wordsPerLine 25 give 2 lines and a first s of 150.
        double lineCount = Math.ceil((float) wordCount / wordsPerLine);
        double scale = dialogAttribute.single_height / lineCount;
        double best = scale;

        double s = scale;
        while (s > 0) {
            // Counts the rows of height s needed to cover the height, rounded up, so maxLines * s
            // is at least single_height. When it is larger, s is cut to single_height / maxLines
            // so the rows fill the height exactly. Example: s 135 with height 300 needs 3 rows, so
            // s becomes 100.
            int maxLines = (int) Math.ceil(dialogAttribute.single_height / s);

            if (maxLines * s > dialogAttribute.single_height) {
                s = dialogAttribute.single_height / maxLines;
            }

            boolean fits = true;
            double x = 0;
            int j = 0;
            int currentLine = 1;

            // Walks the spannedText positions in order, advancing x by each item's width. A new
            // row starts when the next item would cross single_width, and running past maxLines
            // rejects this s.
            for (int i = 0; i < indexMap.size(); i++) {
                if (indexMap.get(i) >= 0) {
                    double w = bitmaps[j].getWidth() * s / bitmaps[j].getHeight();

                    if (x + w > dialogAttribute.single_width) {
                        currentLine++;
                        x = 0;
                    }

                    if (currentLine > maxLines) {
                        fits = false;
                        break;
                    }

                    x += bitmaps[j].getWidth() * s / bitmaps[j].getHeight();
                    j++;
                } else if (indexMap.get(i) == -1) {
                    if (x + s > dialogAttribute.single_width) {
                        currentLine++;
                        x = 0;
                    }

                    if (currentLine > maxLines) {
                        fits = false;
                        break;
                    }

                    x += s;
                }
            }

            if (fits) {
                return s;
            }

            // best keeps the last size tried, so it is returned only if s reaches zero or below
            // before any size fits.
            best = s;
            s = 0.9 * s;
        }

        return best;
    }

    /**
     * Redraws signPad's point record into a new width by height bitmap in the pen colour. Each
     * record line is "x,y,width", and a width of -1 lifts the pen. One uniform scale applies:
     * height / pointXOffset when that offset is the larger, otherwise width / pointYOffset.
     * Example: offsets 400 and 200 with height 100 give a scale of 0.25, so the point 200,80,8
     * lands at 50,20 with stroke width 2. Returns null when either offset is zero or negative.
     */
    Bitmap drawPointsBitmap(float pointXOffset, float pointYOffset, int width, int height) {

        if (pointXOffset <= 0 || pointYOffset <= 0) return null;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        String[] segments = signPad.getPointsRecordString().split("\n");

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(commentObj.penColor);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(1);
        paint.setStrokeJoin(Paint.Join.ROUND);

        float lastX = 0, lastY = 0;
        boolean firstPoint = true;

        for (int k = 0; k < segments.length; k++) {
            String[] coords = segments[k].split(",");

            // Every record line needs at least three comma-separated fields, because the third
            // field is read first.
            if (coords[2].equals("-1")) {
                firstPoint = true;
                continue;
            }

            float scale;

            if (pointXOffset >= pointYOffset) {
                scale = height / pointXOffset;
            } else {
                scale = width / pointYOffset;
            }

            float newX = Float.parseFloat(coords[0]) * scale;
            float newY = Float.parseFloat(coords[1]) * scale;
            float penWidth = Float.parseFloat(coords[2]) * scale;

            // Stroke width has a floor of one pixel, so heavily scaled-down points stay visible.
            if (penWidth <= 1) penWidth = 1;
            paint.setStrokeWidth(penWidth);

            // The first point after a pen lift draws a zero-length line from itself, which the
            // round cap renders as a dot.
            if (firstPoint) {
                lastX = newX;
                lastY = newY;
                firstPoint = false;
            }

            canvas.drawLine(lastX, lastY, newX, newY, paint);
            lastX = newX;
            lastY = newY;
        }

        return result;
    }

    /**
     * Returns a new bitmap with src's size and config and draws text on it; src's pixels are not
     * copied into the result. The baseline starts a quarter of the width in and at 65% of the
     * height, so a 40 by 40 source puts it at 10, 26.
     */
    public static Bitmap drawTextOnBitmap(Bitmap src, String text, int textSize, int color) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        if (result == null) {
            throw new IllegalArgumentException("Bitmap cannot be null.");
        }

        int width = result.getWidth();
        int height = result.getHeight();

        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFFF);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(textSize);

        int px = width / 4;
        int py = (int) (height * 0.65);

        canvas.drawText(text, px, py, paint);

        return result;
    }

    /**
     * Builds the hint line for page subIndex. Characters whose indexMap value is below the run
     * number of the page's first box are kept, and the rest become ideographic spaces. Kept marked
     * characters, brackets and the blanked positions get the blue colour, while plain text keeps
     * the view colour. textSpan and indexArr must have the same length. Example: for "a【bcd】ef"
     * with indexMap -1,-2,1,1,1,-2,-1,-1 and subIndex 0, the run number is 1, giving "a【", three
     * coloured spaces, then "】ef".
     */
    SpannableStringBuilder highlightSpan(SpannableStringBuilder textSpan, ArrayList<Integer> indexArr, int subIndex) {
        // The page's first box is at displayText position subIndex * 2. spanIndexes turns that
        // into a spannedText position, and indexArr turns it into a run number. While runs do not
        // overlap, padding keeps each run an even length, so this box is a real character and the
        // lookup never meets -1.
        int subIndexValue = indexArr.get(spanIndexes.get(subIndex * BOXES_PER_PAGE));
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#4173DB"));
        SpannableStringBuilder result = new SpannableStringBuilder();
        ArrayList<Integer> map = new ArrayList<Integer>();

        for (int i = 0; i < textSpan.length(); i++) {
            if (indexArr.get(i) < subIndexValue) {
                result.append(textSpan.charAt(i));
                map.add(indexArr.get(i));
            } else {
                result.append(ideographicSpace);
                // Blanked positions are recorded as 0, which the colouring pass below treats like
                // a marked character.
                map.add(0);
            }
        }

        for (int i = 0; i < result.length(); i++) {
            if (map.get(i) >= 0 || map.get(i) == -2) {
                // CharacterStyle.wrap gives each character its own span object. Setting a single
                // span instance again would move it to the new range instead of adding one.
                result.setSpan(CharacterStyle.wrap(span), i, i + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

    /**
     * Each wrapper gets weight 1 and zero width, so buttons placed in one row share its width
     * equally. The labelled TextView inside keeps btnWidth and stays centred.
     */
    private LinearLayout createButton(String label, Drawable bg, int textColor, int btnWidth) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setGravity(Gravity.CENTER);

        TextView btn = new TextView(context);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(btnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        btnParams.gravity = Gravity.CENTER;
        btn.setLayoutParams(btnParams);
        btn.setText(label);
        btn.setTextSize(15);
        btn.setTextColor(textColor);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(bg);

        wrapper.addView(btn);
        return wrapper;
    }

    /**
     * dialogObj must be non-null and a CommentObj or SealCommentObj. A SealCommentObj is read as a
     * CommentObj for the cell sizes, then copied by its own branch below.
     */
    private void initAttributes(Object dialogObj) {
        dialogAttribute = new SignDialogAttribute();
        // A SealCommentObj is converted only to read its sizes and text; the branches below still
        // test the original argument's type.
        CommentObj obj = dialogObj instanceof SealCommentObj ? ((SealCommentObj) dialogObj).toCommentObj() : (CommentObj) dialogObj;

        // lineMax is capped at the commitment length, so a short text is not split across more
        // columns than it has characters. Example: lineMax 20 with a 12-character commitment
        // becomes 12.
        if (obj.commitment != null && !obj.commitment.equals("")) {
            if (obj.lineMax > obj.commitment.length()) {
                obj.lineMax = obj.commitment.length();
            }
        }

        // WhiteBoard cells are square and sized by width alone. The cast applies to single_width
        // before the division, so this is integer division. Example: single_width 600 and lineMax
        // 12 give cells of 50.
        if (obj.mass_dlg_type == CommentInputType.WhiteBoard) {
            wordWidth = (int) obj.single_width / obj.lineMax;
            wordHeight = (int) obj.single_width / obj.lineMax;
        } else if (obj.mass_dlg_type == CommentInputType.DoubleView) {
            commentObj = obj;
            return;
        } else if (obj.mass_dlg_type == CommentInputType.Optional) {
            // A -1 width or height means the caller sets the cell size through mass_word_width and
            // mass_word_height instead of through the area.
            if (obj.single_width == -1 || obj.single_height == -1) {
                wordWidth = obj.mass_word_width;
                wordHeight = obj.mass_word_height;
            } else {
                // Otherwise the area width is split into square cells, with the per-line count
                // capped at the commitment length.
                if (obj.commitment != null && !obj.commitment.equals("") && obj.mass_words_in_single_line > obj.commitment.length()) {
                    obj.mass_words_in_single_line = obj.commitment.length();
                }

                wordWidth = (int) obj.single_width / obj.mass_words_in_single_line;
                wordHeight = (int) obj.single_width / obj.mass_words_in_single_line;
            }
        } else {
            // For every other type, the cell is the smaller of the width per column and the height
            // per text line, with lines rounded up. Example: an area of 600 by 200, lineMax 12 and
            // 30 characters give 50 wide and 3 lines of 66, so both become 50. This needs a
            // non-null commitment and a lineMax above zero.
            wordWidth = (int) obj.single_width / obj.lineMax;
            int commitmentLines = obj.commitment.length() % obj.lineMax == 0
                    ? obj.commitment.length() / obj.lineMax
                    : obj.commitment.length() / obj.lineMax + 1;
            wordHeight = (int) obj.single_height / commitmentLines;

            int tmp = wordWidth;

            if (tmp > wordHeight) {
                wordWidth = wordHeight;
            } else {
                wordHeight = tmp;
            }
        }

        // Copies the settings into dialogAttribute when the argument is a CommentObj.
        if (dialogObj instanceof CommentObj) {
            commentObj = obj;
            dialogAttribute.penColor = obj.penColor;
            dialogAttribute.penSize = obj.penSize;
            dialogAttribute.commitment = obj.commitment;

            // inputType decides here, not mass_dlg_type. WhiteBoard receives the whole area as its
            // word size, and the other types receive the single cell.
            if (inputType == CommentInputType.WhiteBoard) {
                dialogAttribute.mass_word_width = (int) obj.single_width;
                dialogAttribute.mass_word_height = (int) obj.single_height;
            } else {
                dialogAttribute.mass_word_width = wordWidth;
                dialogAttribute.mass_word_height = wordHeight;
            }

            dialogAttribute.mass_words_in_single_line = obj.lineMax;
            // isdistinguish is true only when the caller's flag and PAD_DIS on the
            // BJCAAnySignOCRObj singleton are both true.
            dialogAttribute.isdistinguish = obj.isdistinguish && BJCAAnySignOCRObj.getSingleton().PAD_DIS;
            dialogAttribute.ocrErrorTime = obj.ocrErrorTime;
            dialogAttribute.isNoBrushes = obj.isNoBrushes;
            dialogAttribute.single_height = obj.single_height;
            dialogAttribute.single_width = obj.single_width;
        } else if (dialogObj instanceof SealCommentObj) {
            SealCommentObj sealObj = (SealCommentObj) dialogObj;
            dialogAttribute.penColor = sealObj.penColor;
            dialogAttribute.lines = sealObj.lineMax;

            // A seal DoubleView maps to DoubleView, and every other seal type maps to WhiteBoard.
            if (sealObj.mass_dlg_type == SealCommentInputType.DoubleView) {
                dialogAttribute.mass_dlg_type = CommentInputType.DoubleView;
            } else {
                dialogAttribute.mass_dlg_type = CommentInputType.WhiteBoard;
            }

            dialogAttribute.penSize = sealObj.penSize;
            dialogAttribute.single_height = sealObj.single_height;
            dialogAttribute.single_width = sealObj.single_width;
            dialogAttribute.commitment = sealObj.commitment;
            dialogAttribute.mass_words_in_single_line = sealObj.lineMax;
        }
    }

    /**
     * Renders ch twice in the pen colour, at bitmapHeight and at the cell height wordHeight, then
     * posts both to uiHandler with what = 1 as a list, larger image first. The layout builders and
     * updateCurrentCharHint call this when BJCAAnySignGenUtil.format returns an empty string for
     * the character.
     */
    private void sendBitmapsToHandler(String ch) {
        Bitmap largeBitmap = createTextBitmap(ch, dialogAttribute.penColor, bitmapHeight);
        Bitmap cellBitmap = createTextBitmap(ch, dialogAttribute.penColor, wordHeight);
        List<Bitmap> list = new ArrayList<>();
        list.add(largeBitmap);
        list.add(cellBitmap);

        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.obj = list;
        uiHandler.sendMessage(msg);
    }

    /**
     * Showing restores the second box's pad, its background character and its redo button. Hiding
     * hides only the second writing pad.
     */
    void setControlsVisible(boolean visible) {
        if (visible) {
            secondSignView.setVisibility(View.VISIBLE);
            wordView2.setVisibility(View.VISIBLE);
            redoButton2.setVisibility(View.VISIBLE);
        } else {
            secondSignView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A record counts as written only with five or more lines, so a touch that left four points or
     * fewer is treated as an empty box. A null view or an empty record also counts as empty.
     */
    private boolean hasStrokes(BJCAAnySignCmd526TouchViewForApi view) {
        if (view == null) return false;
        if (TextUtils.isEmpty(view.getPointsRecordString())) return false;

        return view.getPointsRecordString().split("\n").length >= 5;
    }

    /**
     * Replays a point record into a new targetWidth by targetHeight bitmap, with the scale taken
     * from src's longer side. getResultBitmap passes a target with src's aspect ratio, so both
     * branches give the same scale. X is shifted so the leftmost recorded point lands 10 units in
     * before scaling; Y is not shifted. Example: src 300 by 200 and target 90 by 60 give a scale
     * of 0.3, and with minX 40 a point at x 90 lands at 18.
     */
    private Bitmap drawStrokesScaled(Bitmap src, String pointsStr, int targetWidth, int targetHeight) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        float scale;

        if (srcW > srcH) {
            scale = (float) targetWidth / srcW;
        } else {
            scale = (float) targetHeight / srcH;
        }

        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(commentObj.penColor);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        String[] segments = pointsStr.split("\\n");
        // minX scans every line, pen-lift lines included, before any drawing starts.
        float minX = Float.POSITIVE_INFINITY;

        for (int i = 0; i < segments.length; i++) {
            if (Float.parseFloat(segments[i].split(",")[0]) < minX) {
                minX = Float.parseFloat(segments[i].split(",")[0]);
            }
        }

        float lastX = 0, lastY = 0;
        boolean firstPoint = true;

        for (int k = 0; k < segments.length; k++) {
            String[] coords = segments[k].split(",");
            float newX = (Float.parseFloat(coords[0]) - (minX - 10)) * scale;
            float newY = Float.parseFloat(coords[1]) * scale;
            float penWidth = Float.parseFloat(coords[2]);

            if (penWidth == -1) {
                firstPoint = true;
                continue;
            }

            if (firstPoint) {
                lastX = newX;
                lastY = newY;
                firstPoint = false;
            }

            // Stroke width is scaled by the same factor and, unlike drawPointsBitmap, has no
            // one-pixel floor.
            paint.setStrokeWidth(penWidth * scale);
            canvas.drawLine(lastX, lastY, newX, newY, paint);
            lastX = newX;
            lastY = newY;
        }

        return result;
    }

    /**
     * Returns null until a build method has run.
     */
    public static View getRootView() {
        return rootView;
    }

    /**
     * Derives the portrait-layout sizes from the default display. Example on 1080 by 1920:
     * commitWidth and dialogWidth 972, commitHeight and bottomBarHeight 384, editHeight and
     * canvasHeight 576, canvasWidth 486, editWidth 864. maxHeight is converted from its current
     * value, so a second call would convert it again.
     */
    private void initScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();

        paddingSmall = configManager.getFitPxSize(PADDING_DEFAULT);
        commitWidth = (int) (screenWidth * 0.9);
        commitHeight = (int) (screenHeight * 0.2);
        dialogWidth = commitWidth;
        editHeight = (int) (screenHeight * 0.3);
        canvasWidth = (int) (screenWidth * 0.45);
        canvasHeight = editHeight;
        editWidth = (int) (screenWidth * 0.8);
        topBarHeight = configManager.getFitPxSize(TOP_BAR_HEIGHT);
        bottomBarHeight = commitHeight;
        deleteWidth = configManager.getFitPxSize(BUTTON_SIZE);
        deleteHeight = configManager.getFitPxSize(BUTTON_SIZE_ALT);
        maxHeight = configManager.getFitPxSize(maxHeight);
    }

    /**
     * One full-width panel, sized to the screen minus the top bar, sits above a row of OK, eraser
     * and cancel buttons. For a CommentObj in this mode, dialogAttribute holds the whole area, so
     * massWordParams gets it here. The spacer width divides the space beside three buttons into
     * four, and two spacers separate them. Example: screen width 1080 with buttonWidth 300 gives
     * spacers of 45.
     */
    private void buildWhiteBoardLayout() {
        rootView = new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rootView.setLayoutParams(rootParams);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.rgb(218, 221, 226));

        ImageButton okBtn = new ImageButton(context);
        ImageButton delBtn = new ImageButton(context);
        ImageButton cancelBtn = new ImageButton(context);

        ViewGroup.LayoutParams panelParams = new ViewGroup.LayoutParams(
                configManager.getScreenWidthPixals(),
                configManager.getScreenHeightPixals() - topBarHeight
        );

        massWordParams.height = dialogAttribute.mass_word_height;
        massWordParams.width = dialogAttribute.mass_word_width;
        signView = new SignPanelView(CommentInputType.WhiteBoard, context, panelParams, dialogAttribute, massWordParams);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        okBtn.setLayoutParams(btnParams);
        delBtn.setLayoutParams(btnParams);
        cancelBtn.setLayoutParams(btnParams);

        okBtn.setBackground(configManager.getOK());
        delBtn.setBackground(configManager.getEraser());
        cancelBtn.setBackground(configManager.getCancel());

        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        btnRow.setGravity(Gravity.CENTER);

        LinearLayout spacerA = new LinearLayout(context);
        LinearLayout spacerB = new LinearLayout(context);
        int spacerWidth = (configManager.getScreenWidthPixals() - buttonWidth * 3) / 4;

        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(spacerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        spacerA.setLayoutParams(spacerParams);
        spacerB.setLayoutParams(spacerParams);

        btnRow.addView(okBtn);
        btnRow.addView(spacerA);
        btnRow.addView(delBtn);
        btnRow.addView(spacerB);
        btnRow.addView(cancelBtn);

        rootView.addView(signView);
        rootView.addView(btnRow);

        // One listener serves all three buttons and is given each one so it can tell them apart.
        ButtonTouchListener touchListener = new ButtonTouchListener(this, okBtn, delBtn, cancelBtn);
        okBtn.setOnTouchListener(touchListener);
        cancelBtn.setOnTouchListener(touchListener);
        delBtn.setOnTouchListener(touchListener);
    }

    /**
     * A scrolling sign panel sits above a confirm and cancel row. vr is a fresh Rect that is never
     * filled, so its top and bottom are 0 when passed to dipToPixel. The spacer between the
     * buttons is maxHeight wide, unless both buttons plus that gap exceed the panel width; then it
     * takes the remaining width, never below 0. Example: width 1080, buttonWidth 400 and gap 400
     * total 1200, so the spacer is 280.
     */
    private void buildScrollableLayout() {
        float gap = maxHeight;
        Rect vr = new Rect();
        rootView = new LinearLayout(context);
        LinearLayout.LayoutParams rmp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rootView.setLayoutParams(rmp);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.rgb(218, 221, 226));

        ImageButton confirmBtn = new ImageButton(context);
        ImageButton cancelBtn = new ImageButton(context);

        int signareaW = configManager.getScreenWidthPixals();
        int signareaH = configManager.getAppUsableAreaHeight()
                - topBarHeight
                - configManager.dipToPixel(vr.bottom)
                - configManager.dipToPixel(vr.top);

        ViewGroup.LayoutParams lp_tmp = new ViewGroup.LayoutParams(signareaW, signareaH);
        signView = new SignPanelView(CommentInputType.Scrollable, context, lp_tmp, dialogAttribute, massWordParams);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        confirmBtn.setLayoutParams(btnParams);
        cancelBtn.setLayoutParams(btnParams);

        confirmBtn.setBackground(configManager.getOK());
        cancelBtn.setBackground(configManager.getCancel());

        LinearLayout resultRow = new LinearLayout(context);
        resultRow.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        resultRow.setGravity(Gravity.CENTER);

        LinearLayout spacer = new LinearLayout(context);
        int gapViewWidth = buttonWidth + buttonWidth + (int) gap;

        if (gapViewWidth > lp_tmp.width) {
            gapViewWidth = Math.max(lp_tmp.width - (buttonWidth + buttonWidth), 0);
        } else {
            gapViewWidth = (int) gap;
        }

        spacer.setLayoutParams(new LinearLayout.LayoutParams(gapViewWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        resultRow.addView(confirmBtn);
        resultRow.addView(spacer);
        resultRow.addView(cancelBtn);

        rootView.addView(signView);
        rootView.addView(resultRow);

        BackConfirmTouchListener touchListener = new BackConfirmTouchListener(this, confirmBtn, cancelBtn);
        confirmBtn.setOnTouchListener(touchListener);
        cancelBtn.setOnTouchListener(touchListener);
    }

    /**
     * Portrait copying layout, from top to bottom: a spacer, and the commitment with its current
     * character highlighted. Then an edit row that collects characters, a hidden focus holder, a
     * grid with a square writing pad, and the OK and cancel row. Needs commentObj, a non-empty
     * commitment and a positive wordWidth.
     */
    private void buildNormalLayout() {
        isEditing = false;
        float editTextSize = configManager.getFitPxSize(30);
        float commitTextSize = configManager.getFitPxSize(20);
        // Both widths are ints, so the division happens in integer arithmetic before the result
        // widens to float. With the sizes from initScreenSize it is 0.
        float gap = (dialogWidth - commitWidth) / 2;

        // Non-positive sizes become the -1 sentinel that the code below checks for when choosing
        // defaults.
        if (commentObj.editBarTextSize <= 0) {
            commentObj.editBarTextSize = -1;
        }

        if (commentObj.currentEditBarTextSize <= 0) {
            commentObj.currentEditBarTextSize = -1.0f;
        }

        int height = canvasHeight;
        int width = canvasWidth;

        // The pad becomes a square of the shorter side. Example: 576 high and 486 wide give 486 by
        // 486.
        if (height > width) {
            canvasHeight = canvasWidth;
        } else {
            canvasWidth = height;
        }

        // Small devices scale the delete button by screen width * 0.9 / 600, for example 1.08 on a
        // 720-pixel screen. Larger devices instead switch to the smaller commitment text size.
        if (configManager.isBelow7InchDevice()) {
            float ratio = (float) (configManager.getScreenWidthPixals() * 0.9 / 600.0);
            deleteHeight = (int) (deleteHeight * ratio);
            deleteWidth = (int) (deleteWidth * ratio);
        } else {
            commitTextSize = configManager.getFitPxSize(MIN_SIZE_SMALL);
        }

        rootView = new LinearLayout(context);

        LinearLayout.LayoutParams rmp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        rootView.setLayoutParams(rmp);
        rootView.setGravity(Gravity.CENTER_HORIZONTAL);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackground(configManager.getMultipleBackground());
        RelativeLayout editlayout = new RelativeLayout(context);
        LinearLayout.LayoutParams lp_tmp2 = new LinearLayout.LayoutParams(dialogWidth, canvasHeight);
        lp_tmp2.topMargin = configManager.dipToPixel(PADDING_DEFAULT);
        editlayout.setLayoutParams(lp_tmp2);

        RelativeLayout signlayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        signlayout.setLayoutParams(rp);
        signlayout.setGravity(Gravity.RIGHT);

        // A one-by-ten focusable field with no input type requests focus, so focus does not land
        // on inputEdit when the layout appears.
        EditText dummyEdit = new EditText(context);
        dummyEdit.setFocusable(true);
        dummyEdit.setFocusableInTouchMode(true);

        LinearLayout.LayoutParams dummyParams = new LinearLayout.LayoutParams(1, 10);
        dummyEdit.setLayoutParams(dummyParams);
        dummyEdit.setInputType(InputType.TYPE_NULL);
        dummyEdit.requestFocus();

        RelativeLayout bglayout = new RelativeLayout(context);
        bglayout.setLayoutParams(new ViewGroup.LayoutParams(canvasWidth, canvasHeight));
        bglayout.setBackground(configManager.getDoodleFrameWork());

        bgTextView = new TextView(context);
        bgTextView.setLayoutParams(new ViewGroup.LayoutParams(canvasWidth, canvasHeight));
        bgTextView.setBackground(configManager.getDoodleFrameWork());
        bgTextView.setTextSize(100);
        bgTextView.setGravity(Gravity.CENTER);
        bgTextView.setTextColor(Color.parseColor("#5b7b7e80"));

        // Any Throwable from the pad constructor is printed and leaves signPad null. The next call
        // then throws into buildLayoutByType's catch, which leaves this layout unfinished.
        try {
            signPad = new BJCAAnySignCmd526TouchViewForApi(context, canvasWidth, canvasHeight, true, commentObj.isNoBrushes);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        signPad.setPenColor(dialogAttribute.penColor);
        signPad.setPenSize(dialogAttribute.penSize);

        if (commentObj.isShowBgText) bglayout.addView(bgTextView);
        signlayout.addView(bglayout);
        // The grid spans the whole dialog width. The pad and its background character sit on top
        // of it, in a FrameLayout pinned to the right.
        backgroundView = new BackgroundGridView(context, dialogWidth, canvasHeight);
        FrameLayout signlayout_tmp = new FrameLayout(context);
        RelativeLayout.LayoutParams Params_tmp = new RelativeLayout.LayoutParams(canvasWidth, canvasHeight);
        Params_tmp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        signlayout_tmp.setLayoutParams(Params_tmp);
        signlayout_tmp.addView(signlayout);
        signlayout_tmp.addView(signPad);
        editlayout.addView(backgroundView);
        editlayout.addView(signlayout_tmp);
        RelativeLayout editRelativeLayout = new RelativeLayout(context);
        editRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editRelativeLayout.setPadding((int) gap, 0, 0, 0);
        ImageButton deleteBtn = new ImageButton(context);
        RelativeLayout.LayoutParams ir = new RelativeLayout.LayoutParams(deleteWidth, deleteHeight);
        ir.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ir.addRule(RelativeLayout.CENTER_VERTICAL);
        deleteBtn.setLayoutParams(ir);
        deleteBtn.setBackground(configManager.getDelete());
        inputEdit = new BJCAAnySignCustomizedEditText(context);
        // Characters per edit line come from editWidth / wordWidth, for example 864 / 50 = 17.
        inputEdit.setWordsInSingleLine(editWidth / wordWidth);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputEdit.setBackground(configManager.getTextBackground());
        inputEdit.setLayoutParams(new ViewGroup.LayoutParams(editWidth, editHeight));
        // Below API 14 the field gets no input type. Otherwise setShowSoftInputOnFocus(false) is
        // invoked by reflection, so focusing the field does not raise the soft keyboard. A failed
        // reflective call is printed and ignored.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            inputEdit.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                method.setAccessible(true);
                method.invoke(inputEdit, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        inputEdit.setSingleLine(false);
        inputEdit.setTextSize(editTextSize);
        inputEdit.setLines(3);
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.setLongClickable(false);
        inputEdit.setMyTextChangeListener(new TextChangeListener(this));
        inputEdit.setOnClickListener(new EditClickListener(this));
        inputEdit.setCursorVisible(false);
        // The transparent cover is added after inputEdit, so it lies on top and receives the
        // touches aimed at the field. The shared touch listener below handles them.
        View coverView = new View(context);
        coverView.setLayoutParams(new ViewGroup.LayoutParams(editWidth, editHeight));
        coverView.setBackgroundColor(Color.TRANSPARENT);
        editRelativeLayout.addView(inputEdit);
        editRelativeLayout.addView(coverView);
        editRelativeLayout.addView(deleteBtn);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        commitmentView = new TextView(context);
        commitmentView.setLayoutParams(new ViewGroup.LayoutParams(commitWidth, commitHeight));
        commitmentView.setText(dialogAttribute.commitment);
        commitmentView.setLineSpacing(configManager.getFitPxSize(16), 1);
        SpannableString ss;

        if (commentObj.editBarTextSize != -1) {
            commitmentView.setTextSize(commentObj.editBarTextSize);
        } else {
            commitmentView.setTextSize(commitTextSize);
        }

        if (commentObj.editBarTextColor != -1) {
            commitmentView.setTextColor(commentObj.editBarTextColor);
        } else {
            commitmentView.setTextColor(Color.parseColor("#7b7e80"));
        }

        commitmentView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        int aLines;

        // The line count is commitHeight divided by the line height times currentEditBarTextSize.
        // With the -1 sentinel the quotient is negative, so its absolute value is used. Example:
        // 384 / (48 * -1) = -8, which gives 8 lines.
        int signedLines = (int) (commitHeight / (commitmentView.getLineHeight() * commentObj.currentEditBarTextSize));

        if (signedLines < 0) {
            aLines = -signedLines;
        } else {
            aLines = signedLines;
        }

        commitmentView.setLines(aLines);
        commitmentText = commitmentView.getText();
        textLength = commitmentText.length();
        // The commitment must have at least one character here; its first character is the first
        // one to copy.
        String ch = commitmentText.subSequence(0, 1).toString();

        // When format returns empty for the character, glyph bitmaps are posted to uiHandler; the
        // highlight spans below are applied either way.
        if (TextUtils.isEmpty(BJCAAnySignGenUtil.format(ch))) {
            sendBitmapsToHandler(ch);
        }

        ss = new SpannableString(commitmentText);
        RelativeSizeSpan first = new RelativeSizeSpan(SMALL_TEXT_SCALE);
        RelativeSizeSpan span = new RelativeSizeSpan(commentObj.currentEditBarTextSize);

        // The first character is enlarged 1.8 times when no size is configured; otherwise it is
        // scaled by currentEditBarTextSize used as a relative factor.
        if (commentObj.currentEditBarTextSize == -1) {
            ss.setSpan(first, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ForegroundColorSpan colorSpan;

        // The highlight colour is resolved once and written back to commentObj, so
        // updateCurrentCharHint can use currentEditBarTextColor without repeating the fallbacks.
        if (commentObj.currentEditBarTextColor == -1) {
            if (commentObj.editBarTextColor == -1) {
                commentObj.currentEditBarTextColor = Color.parseColor("#7b7e80");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#7b7e80"));
            } else {
                commentObj.currentEditBarTextColor = commentObj.editBarTextColor;
                colorSpan = new ForegroundColorSpan(commentObj.editBarTextColor);
            }
        } else {
            colorSpan = new ForegroundColorSpan(commentObj.currentEditBarTextColor);
        }

        ss.setSpan(colorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commitmentView.setText(ss);
        bgTextView.setText(ch);
        signPad.setOnInputTimeUpListener(new InputTimeUpListener(this));
        ImageButton confirmBtn = new ImageButton(context);
        ImageButton cancelBtn = new ImageButton(context);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        confirmBtn.setLayoutParams(bp);
        cancelBtn.setLayoutParams(bp);
        confirmBtn.setBackground(configManager.getOK());
        cancelBtn.setBackground(configManager.getCancel());
        LinearLayout langDoubleRow = new LinearLayout(context);

        langDoubleRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        langDoubleRow.setGravity(Gravity.CENTER);
        LinearLayout gapView = new LinearLayout(context);
        gapView.setLayoutParams(new LinearLayout.LayoutParams(configManager.getFitPxSize(100), ViewGroup.LayoutParams.MATCH_PARENT));
        langDoubleRow.addView(confirmBtn);
        langDoubleRow.addView(gapView);
        langDoubleRow.addView(cancelBtn);
        TextView spaceView0 = new TextView(context);
        // Children stack in the order they are added here; the leading spacer is paddingSmall
        // high.
        rootView.addView(spaceView0, dialogWidth, paddingSmall);
        rootView.addView(commitmentView, commitWidth, commitHeight);
        rootView.addView(editRelativeLayout, dialogWidth, editHeight);
        rootView.addView(dummyEdit);
        rootView.addView(editlayout);
        rootView.addView(langDoubleRow, dialogWidth, bottomBarHeight);
        // One listener handles the cover, confirm, cancel and delete views, and is given each one
        // so it can tell them apart.
        EditBarTouchListener touchListener = new EditBarTouchListener(this, confirmBtn, cancelBtn, deleteBtn, coverView);
        coverView.setOnTouchListener(touchListener);
        confirmBtn.setOnTouchListener(touchListener);
        cancelBtn.setOnTouchListener(touchListener);
        deleteBtn.setOnTouchListener(touchListener);
    }

    /**
     * Landscape copying layout: a title bar with cancel and confirm text buttons above a row. The
     * row's left side holds the commitment and edit column, and its right side holds the writing
     * pad. The pad is dialogWidth wide and 90% of the screen height less 20 dp high. Commitment
     * highlighting works as in buildNormalLayout, with the same preconditions.
     */
    private void buildLandscapeLayout() {
        int textColor = Color.parseColor("#0079ff");
        rootView = new LinearLayout(context);
        LinearLayout.LayoutParams rootlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(rootlp);
        rootView.setBackgroundColor(Color.parseColor("#f5f5f5"));
        RelativeLayout titleLayout = new RelativeLayout(context);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (configManager.getScreenHeightPixals() * 0.12)));
        titleLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams r1lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r1lp.leftMargin = configManager.dipToPixel(20);
        r1lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        Button cancelBtn = new Button(context);
        cancelBtn.setLayoutParams(r1lp);
        cancelBtn.setText("<返回");
        cancelBtn.setTextSize(20);
        cancelBtn.setGravity(Gravity.LEFT);
        cancelBtn.getPaint().setFakeBoldText(true);
        cancelBtn.setTextColor(textColor);
        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        Button confirmBtn = new Button(context);
        RelativeLayout.LayoutParams r2lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        r2lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        r2lp.rightMargin = configManager.dipToPixel(15);
        r2lp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        confirmBtn.setLayoutParams(r2lp);
        confirmBtn.setText("确定");
        confirmBtn.setGravity(Gravity.RIGHT);
        confirmBtn.getPaint().setFakeBoldText(true);
        confirmBtn.setTextSize(20);
        confirmBtn.setTextColor(textColor);
        confirmBtn.setBackgroundColor(Color.TRANSPARENT);
        titleLayout.addView(cancelBtn);
        titleLayout.addView(confirmBtn);
        float editTextSize = configManager.getFitPxSize(30);
        configManager.getFitPxSize(20);
        int commitSizePx;
        // Small devices start from a fitted width of 600 units, and others from half the screen
        // width; each gets its own commitment text size.
        if (configManager.isBelow7InchDevice()) {
            dialogWidth = configManager.getFitPxSize(600);
            commitSizePx = configManager.getFitPxSize(10);
        } else {
            dialogWidth = configManager.getScreenWidthPixals() / 2;
            commitSizePx = configManager.getFitPxSize(8);
        }
        float commitTextSize = commitSizePx;
        float bgTextSize;
        // On small devices every size is scaled by screen width * 0.5 / dialogWidth, which brings
        // dialogWidth to half the screen, less half the navigation bar height. Example: screen
        // 1920, fitted width 900 and bar 96 give a factor near 1.067, a width of 960, then 912.
        // commitHeight and editHeight end up at 30% of the screen height, replacing their scaled
        // values.
        if (configManager.isBelow7InchDevice()) {
            int oldWidth = dialogWidth;
            float scaleFactor = (float) (configManager.getScreenWidthPixals() * 0.5 / oldWidth);
            dialogWidth = (int) (oldWidth * scaleFactor);
            if (hasNavigationBar(context)) {
                dialogWidth -= getNavigationBarHeight(context) / 2;
            }
            canvasHeight = (int) (canvasHeight * scaleFactor);
            canvasWidth = (int) (canvasWidth * scaleFactor);
            commitWidth = (int) (commitWidth * 0.5);
            commitWidth = (int) (commitWidth * scaleFactor);
            commitHeight += 5;
            commitHeight = (int) (commitHeight * scaleFactor);
            commitHeight = (int) (configManager.getScreenHeightPixals() * 0.3);
            editWidth = (int) (editWidth * scaleFactor);
            editHeight = (int) (editHeight * scaleFactor);
            editHeight = (int) (configManager.getScreenHeightPixals() * 0.3);
            bottomBarHeight = (int) (bottomBarHeight * scaleFactor);
            deleteHeight = (int) (deleteHeight * scaleFactor);
            deleteWidth = (int) (deleteWidth * scaleFactor);
            // Above a density ratio of 2, the background glyph size is 150, the commitment text
            // grows 1.5 times and the edit text is 1.5 times that. Example: 20 becomes 30, and the
            // edit text becomes 45.
            if (configManager.getDeviceDensity() / 160 > 2.0F) {
                bgTextSize = 150.0F;
                commitTextSize = (float) (commitTextSize * 1.5);
                editTextSize = (float) (commitTextSize * 1.5);
            } else {
                bgTextSize = 100.0F;
            }
        } else {
            bgTextSize = 100.0F;
        }

        LinearLayout signlineLayout = new LinearLayout(context);
        LinearLayout.LayoutParams signLayoutParams = new LinearLayout.LayoutParams(configManager.getScreenWidthPixals(), (int) (configManager.getScreenHeightPixals() * 0.88));
        signLayoutParams.topMargin = configManager.dipToPixel(10);
        signlineLayout.setLayoutParams(signLayoutParams);
        signlineLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout signlineLayout_tmp = new LinearLayout(context);
        LinearLayout.LayoutParams sp_tmp = new LinearLayout.LayoutParams((int) (configManager.getScreenWidthPixals() * 0.48), (int) (configManager.getScreenHeightPixals() * 0.88));
        sp_tmp.rightMargin = configManager.dipToPixel(10);
        sp_tmp.leftMargin = configManager.dipToPixel(10);
        sp_tmp.bottomMargin = configManager.dipToPixel(20);
        signlineLayout_tmp.setLayoutParams(sp_tmp);
        signlineLayout_tmp.setOrientation(LinearLayout.VERTICAL);

        FrameLayout rootlayout = new FrameLayout(context);
        LinearLayout.LayoutParams rlparmas = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlparmas.rightMargin = configManager.dipToPixel(10);
        rlparmas.bottomMargin = configManager.dipToPixel(20);
        rootlayout.setLayoutParams(rlparmas);
        RelativeLayout signRelativeLayout = new RelativeLayout(context);
        signRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        EditText dummyEdit = new EditText(context);
        dummyEdit.setFocusable(true);
        dummyEdit.setFocusableInTouchMode(true);
        dummyEdit.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        dummyEdit.setInputType(InputType.TYPE_NULL);
        dummyEdit.requestFocus();
        RelativeLayout bglayout = new RelativeLayout(context);
        bglayout.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, (int) (configManager.getScreenHeightPixals() * 0.9 - configManager.dipToPixel(20))));
        bglayout.setBackground(configManager.getDoodleFrameWork());
        bgTextView = new TextView(context);
        bgTextView.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, (int) (configManager.getScreenHeightPixals() * 0.9 - configManager.dipToPixel(20))));
        bgTextView.setBackground(configManager.getDoodleFrameWork());
        // The background glyph size goes through getFitPxSize before use, unlike the fixed 100 in
        // buildNormalLayout.
        bgTextView.setTextSize(configManager.getFitPxSize(bgTextSize));
        bgTextView.setGravity(Gravity.CENTER);
        bgTextView.setTextColor(Color.parseColor("#5b7b7e80"));
        try {
            signPad = new BJCAAnySignCmd526TouchViewForApi(context, dialogWidth, (int) (configManager.getScreenHeightPixals() * 0.9 - configManager.dipToPixel(20)), true, commentObj.isNoBrushes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        signPad.setPenColor(dialogAttribute.penColor);
        signPad.setPenSize(dialogAttribute.penSize);
        if (commentObj.isShowBgText) {
            bglayout.addView(bgTextView);
        }
        signRelativeLayout.addView(bglayout);
        rootlayout.addView(signRelativeLayout);
        rootlayout.addView(signPad);

        LinearLayout signlineLayout_right_tmp = new LinearLayout(context);
        LinearLayout.LayoutParams sp_tmp2 = new LinearLayout.LayoutParams(dialogWidth - configManager.dipToPixel(20), (int) (configManager.getScreenHeightPixals() * 0.6));
        signlineLayout_right_tmp.setLayoutParams(sp_tmp2);
        signlineLayout_right_tmp.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout signlayout_right_two_rl = new RelativeLayout(context);
        signlayout_right_two_rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, deleteHeight));
        ImageButton deleteBtn = new ImageButton(context);
        // The delete button is fitted 22 units shorter than its row.
        RelativeLayout.LayoutParams r4lp = new RelativeLayout.LayoutParams(deleteWidth, deleteHeight - configManager.getFitPxSize(22));
        r4lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        r4lp.addRule(RelativeLayout.CENTER_VERTICAL);
        r4lp.rightMargin = configManager.dipToPixel(20);
        deleteBtn.setLayoutParams(r4lp);
        deleteBtn.setBackground(configManager.getDelete_ph());
        RelativeLayout signLayout_right_two_rl_two = new RelativeLayout(context);
        signLayout_right_two_rl_two.setBackgroundColor(Color.WHITE);
        RelativeLayout editRl = new RelativeLayout(context);
        editRl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        inputEdit = new BJCAAnySignCustomizedEditText(context);
        // Characters per edit line are based on dialogWidth here, not on editWidth.
        inputEdit.setWordsInSingleLine(dialogWidth / wordWidth);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        if (android.os.Build.VERSION.SDK_INT < 14) {
            inputEdit.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method method = EditText.class.getMethod("setShowSoftInputOnFocus", new Class[]{boolean.class});
                method.setAccessible(true);
                method.invoke(inputEdit, false);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        inputEdit.setBackground(null);
        inputEdit.setSingleLine(false);
        inputEdit.setTextSize(editTextSize);
        inputEdit.setLines(3);
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.setLongClickable(false);
        inputEdit.setMyTextChangeListener(new LandscapeTextWatcher(this));
        inputEdit.setOnClickListener(new LandscapeClickListener(this));
        inputEdit.setCursorVisible(false);
        View coverView = new View(context);
        coverView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverView.setBackgroundColor(Color.TRANSPARENT);
        signlayout_right_two_rl.addView(deleteBtn);
        signlineLayout_right_tmp.addView(signlayout_right_two_rl);
        editRl.addView(inputEdit);
        editRl.addView(coverView);
        signLayout_right_two_rl_two.addView(editRl);
        signlineLayout_right_tmp.addView(signLayout_right_two_rl_two);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        commitmentView = new TextView(context);
        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commitmentView.setLayoutParams(tvlp);
        commitmentView.setText(dialogAttribute.commitment);
        commitmentView.setTextColor(Color.parseColor("#666666"));
        commitmentView.setLineSpacing(configManager.getFitPxSize(16), 1);
        SpannableString ss;

        if (commentObj.editBarTextSize != -1) {
            commitmentView.setTextSize(commentObj.editBarTextSize);
        } else {
            commitmentView.setTextSize(commitTextSize);
        }

        if (commentObj.editBarTextColor != -1) {
            commitmentView.setTextColor(commentObj.editBarTextColor);
        } else {
            commitmentView.setTextColor(Color.parseColor("#7b7e80"));
        }
        commitmentText = commitmentView.getText();
        textLength = commitmentText.length();
        String ch = commitmentText.subSequence(0, 1).toString();
        if (TextUtils.isEmpty(BJCAAnySignGenUtil.format(ch))) {
            sendBitmapsToHandler(ch);
        }
        ss = new SpannableString(commitmentText);
        RelativeSizeSpan first = new RelativeSizeSpan(SMALL_TEXT_SCALE);
        RelativeSizeSpan span = new RelativeSizeSpan(commentObj.currentEditBarTextSize);
        if (commentObj.currentEditBarTextSize == -1) {
            ss.setSpan(first, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ForegroundColorSpan colorSpan;
        if (commentObj.currentEditBarTextColor == -1) {
            if (commentObj.editBarTextColor == -1) {
                commentObj.currentEditBarTextColor = Color.parseColor("#7b7e80");
                colorSpan = new ForegroundColorSpan(Color.parseColor("#7b7e80"));
            } else {
                commentObj.currentEditBarTextColor = commentObj.editBarTextColor;
                colorSpan = new ForegroundColorSpan(commentObj.editBarTextColor);
            }
        } else {
            colorSpan = new ForegroundColorSpan(commentObj.currentEditBarTextColor);
        }
        ss.setSpan(colorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commitmentView.setText(ss);
        bgTextView.setText(ch);
        // Same pad callback role as in buildNormalLayout, but through TimeUpListener instead of
        // InputTimeUpListener.
        signPad.setOnInputTimeUpListener(new TimeUpListener(this));
        signlineLayout_tmp.addView(commitmentView);
        signlineLayout_tmp.addView(signlineLayout_right_tmp);
        signlineLayout.addView(signlineLayout_tmp);
        signlineLayout.addView(rootlayout);
        // Confirm, cancel and the cover over the edit field share one click listener, which is
        // given both buttons. The delete button uses a touch listener instead.
        ConfirmClickListener onClickListener = new ConfirmClickListener(this, confirmBtn, cancelBtn);

        deleteBtn.setOnTouchListener(new CancelTouchListener(this, deleteBtn));
        confirmBtn.setOnClickListener(onClickListener);
        cancelBtn.setOnClickListener(onClickListener);
        coverView.setOnClickListener(onClickListener);

        rootView.addView(titleLayout);
        rootView.addView(signlineLayout);
    }

    /**
     * Fill-in-the-blanks layout: the commitment is shown with its marked runs blanked, and the
     * user writes the marked characters two at a time in two boxes, paging with previous and next
     * buttons. context must be an Activity, because the screen is forced to full-screen landscape.
     * The first part turns commentObj.indexObjs into the parallel structures spannedText,
     * indexMap, displayText, spanIndexes and textBuffer. The second part builds views only when
     * the commitment has two or more characters.
     */
    private void buildOptionalLayout() {
        WindowManager wm;

        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        DisplayUtils.setFullScreen((Activity) context);
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The panel is the screen scaled by doubleViewScale in both directions.
        int height = (int) (configManager.getScreenHeightPixals() * commentObj.doubleViewScale);
        dialogWidth = (int) (configManager.getScreenWidthPixals() * commentObj.doubleViewScale);
        float signRt;
        int signpw;

        // Sets the background glyph size and side margins: 100 and 10 on small devices, 200 and 20
        // otherwise.
        if (configManager.isBelow7InchDevice()) {
            signRt = 100.0F;
            signpw = 10;
        } else {
            signRt = 200.0F;
            signpw = DEFAULT_GAP;
        }

        commitmentText = commentObj.commitment;
        indexMap = new ArrayList<Integer>();
        ArrayList<Integer> listStart = new ArrayList<Integer>();
        ArrayList<Integer> listEnd = new ArrayList<Integer>();
        ArrayList<Integer> listAll = new ArrayList<Integer>();
        spanIndexes = new ArrayList<Integer>();
        spannedText = new SpannableStringBuilder();
        displayText = new SpannableStringBuilder();

        // Each index object marks a run from getStart to getEnd, both ends included. Starts and
        // ends are collected, and the positions strictly between them go into listAll.
        for (int i = 0; i < commentObj.indexObjs.length; i++) {
            listStart.add(commentObj.indexObjs[i].getStart());
            listEnd.add(commentObj.indexObjs[i].getEnd());

            if (commentObj.indexObjs[i].getEnd() > 1) {
                for (int j = commentObj.indexObjs[i].getStart() + 1; j < commentObj.indexObjs[i].getEnd(); j++) {
                    listAll.add(j);
                }
            }
        }

        int count = 0;

        // Example: commitment "abcdef" with one run from 1 to 3 gives spannedText "a【bcd】ef" and
        // indexMap -1,-2,1,2,3,-2,-1,-1. It also gives displayText "bcd" plus one ideographic
        // space, spanIndexes 2,3,4,-1 and textBuffer "bcd". count tracks the run length, so
        // padding is added only after runs of odd length.
        for (int i = 0; i < commitmentText.length(); i++) {
            if (listStart.contains(i)) {
                indexMap.add(-2);
                indexMap.add(i);
                spannedText.append("【");
                spannedText.append(commitmentText.charAt(i));
                displayText.append(commitmentText.charAt(i));
                textBuffer.append(commitmentText.charAt(i));
                spanIndexes.add(spannedText.length() - 1);

                // A one-character run is both start and end. It gets both brackets and always one
                // padding box, so it fills a page of its own.
                if (listEnd.contains(i)) {
                    indexMap.add(-2);
                    spannedText.append("】");
                    displayText.append(ideographicSpace);
                    spanIndexes.add(-1);
                    count = 0;
                } else {
                    count = 1;
                }
            } else if (listEnd.contains(i) && !listStart.contains(i)) {
                indexMap.add(i);
                indexMap.add(-2);
                spannedText.append(commitmentText.charAt(i));
                spanIndexes.add(spannedText.length() - 1);
                textBuffer.append(commitmentText.charAt(i));
                spannedText.append("】");
                count++;
                displayText.append(commitmentText.charAt(i));
                if (count % 2 != 0) {
                    displayText.append(ideographicSpace);
                    spanIndexes.add(-1);
                }
                count = 0;
            } else if (listAll.contains(i)) {
                indexMap.add(i);
                spannedText.append(commitmentText.charAt(i));
                displayText.append(commitmentText.charAt(i));
                textBuffer.append(commitmentText.charAt(i));
                spanIndexes.add(spannedText.length() - 1);
                count++;
            } else {
                indexMap.add(-1);
                spannedText.append(commitmentText.charAt(i));
            }
        }

        // Number each run of marked characters with a shared group index
        int times = 0;
        boolean mark = false;

        // Example: -1,-2,1,2,3,-2,-1,-1 becomes -1,-2,1,1,1,-2,-1,-1. A run's first character,
        // which follows a bracket, starts a new number, and later characters reuse it. Brackets
        // and plain text clear mark and keep their negative values.
        for (int i = 0; i < indexMap.size(); i++) {
            if (indexMap.get(i) >= 0 && !mark) {
                times++;
            } else if (indexMap.get(i) > 0 && mark) {
            } else {
                mark = false;
                continue;
            }
            indexMap.set(i, times);
            mark = true;
        }

        // The first page starts at box 0.
        pageIndex = 0;

        SpannableStringBuilder headTextSSB = highlightSpan(spannedText, indexMap, pageIndex / BOXES_PER_PAGE);
        // One slot per box, padding included; saveCurrentStrokes fills the slots by box position.
        interceptBitmaps = new Bitmap[displayText.length()];
        fixedBitmaps = new Bitmap[displayText.length()];
        pointsRecords = new String[displayText.length()];

        // With fewer than two characters, no views are built and this method does not set
        // rootView. The build below reads displayText positions 0 and 1, which needs at least one
        // marked run; the padding rule then guarantees two boxes.
        if (commitmentText != null && commitmentText.length() >= 2) {
            LinearLayout contentRow = new LinearLayout(context);
            LinearLayout.LayoutParams rmp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    11f
            );
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            contentRow.setLayoutParams(rmp);

            LinearLayout contentColumn = new LinearLayout(context);
            contentColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentColumn.setOrientation(LinearLayout.VERTICAL);
            contentRow.addView(contentColumn);

            rootView = new LinearLayout(context);
            rootView.setBackgroundColor(Color.GRAY);
            rootView.setGravity(Gravity.CENTER);
            LinearLayout td = new LinearLayout(context);
            td.setLayoutParams(new LinearLayout.LayoutParams(dialogWidth, height));
            td.setOrientation(LinearLayout.VERTICAL);
            td.setBackgroundColor(Color.WHITE);
            int padding = DisplayUtils.dp2px(10);
            td.setPadding(padding, padding, padding, padding);
            td.addView(contentRow);
            rootView.addView(td);

            LinearLayout rf = new LinearLayout(context);
            rf.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rf.setOrientation(LinearLayout.VERTICAL);

            TextView hint = new TextView(context);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            hp.setMargins(signpw, 0, signpw, signpw);
            hint.setLayoutParams(hp);
            hint.setGravity(Gravity.LEFT);
            hint.setText("请在字体空缺框中抄写对应汉字(正楷字体书写)：");
            hint.setTextSize(20);
            hint.setTypeface(Typeface.DEFAULT_BOLD);
            hint.setTextColor(Color.parseColor("#222222"));

            wordHintView = new TextView(context);
            LinearLayout.LayoutParams wellp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wellp.setMargins(signpw, 0, signpw, 0);
            wordHintView.setLayoutParams(wellp);
            wordHintView.setGravity(Gravity.BOTTOM);
            wordHintView.setText(headTextSSB);
            wordHintView.setTextColor(Color.parseColor("#222222"));
            wordHintView.setTextSize(18);

            rf.addView(hint);
            rf.addView(wordHintView);
            rf.setGravity(Gravity.CENTER_VERTICAL);
            contentColumn.addView(rf);

            int wordTotalWidth = dialogWidth - 40 - 5;
            LinearLayout numLayout = new LinearLayout(context);
            numLayout.setLayoutParams(new LinearLayout.LayoutParams(wordTotalWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            numLayout.setGravity(Gravity.CENTER);
            numLayout.setOrientation(LinearLayout.HORIZONTAL);
            // The box side is 55% of the panel height less 20 when that fits in half the row.
            // Otherwise it is half the row less 20, or 45% of the row width when that result is
            // under 200. Example: a 1600 by 900 panel gives a row of 1555 and boxes of 475.
            int wordbgHeight = (int) (height * 0.55) - 20;
            int wordNumBoxWidth = wordTotalWidth / 2;
            int leftDistance = 0;

            if (wordbgHeight < wordNumBoxWidth) {
                leftDistance = (wordTotalWidth - wordbgHeight * 2) / 4;
            } else {
                wordbgHeight = wordNumBoxWidth - 20;
                if (wordbgHeight < 200) {
                    wordbgHeight = 9 * wordTotalWidth / 10 / 2;
                }
            }
            RelativeLayout wordbg = new RelativeLayout(context);
            wordbg.setLayoutParams(new ViewGroup.LayoutParams(wordbgHeight, wordbgHeight));
            wordbg.setBackground(configManager.getTWOWORD_TBG());

            bgTextView = new TextView(context);
            bgTextView.setLayoutParams(new ViewGroup.LayoutParams(wordbgHeight, wordbgHeight));
            bgTextView.setText((displayText.subSequence(0, 1)));
            bgTextView.setTextSize(signRt);
            bgTextView.setGravity(Gravity.CENTER);
            bgTextView.setTextColor(Color.parseColor("#5b7b7e80"));
            try {
                // Built with the application context rather than the Activity, as is the second
                // pad below.
                signPad = new BJCAAnySignCmd526TouchViewForApi(context.getApplicationContext(), wordbgHeight, wordbgHeight, true, commentObj.isNoBrushes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            signPad.setPenColor(commentObj.penColor);
            signPad.setPenSize(commentObj.penSize);
            if (commentObj.isShowBgText) wordbg.addView(bgTextView);
            wordbg.addView(signPad);
            // The redo button is a fixed fraction of the box, 8/35 wide and 5/42 high: 108 by 56
            // for a 475 box. A left margin of the box size less the button width pushes it to the
            // right edge. Its label shares the same params, so the label overlays the button.
            deleteWidth = wordbgHeight * 8 / 35;
            deleteHeight = wordbgHeight * 5 / 42;
            redoButton1 = new ImageButton(context);
            RelativeLayout.LayoutParams delprl = new RelativeLayout.LayoutParams(deleteWidth, deleteHeight);
            delprl.setMargins(wordbgHeight - deleteWidth, 0, 0, wordbgHeight - deleteHeight);
            redoButton1.setLayoutParams(delprl);
            redoButton1.setBackground(configManager.getTWOWORD_DELETE());
            TextView cancelView_text = new TextView(context);
            cancelView_text.setText("重写");
            cancelView_text.setTextColor(Color.WHITE);
            cancelView_text.setGravity(Gravity.CENTER);
            cancelView_text.setLayoutParams(delprl);
            wordbg.addView(redoButton1);//删除按钮
            wordbg.addView(cancelView_text);
            numLayout.addView(wordbg);

            RelativeLayout numBox2 = new RelativeLayout(context);
            numBox2.setLayoutParams(new RelativeLayout.LayoutParams(wordbgHeight, wordbgHeight));
            numBox2.setBackground(configManager.getTWOWORD_TBG());

            wordView2 = new TextView(context);
            wordView2.setLayoutParams(new ViewGroup.LayoutParams(wordbgHeight, wordbgHeight));
            wordView2.setText((displayText.subSequence(1, 2)));
            wordView2.setTextSize(signRt);
            wordView2.setGravity(Gravity.CENTER);
            wordView2.setTextColor(Color.parseColor("#5b7b7e80"));
            try {
                secondSignView = new BJCAAnySignCmd526TouchViewForApi(context.getApplicationContext(), wordbgHeight, wordbgHeight, true, commentObj.isNoBrushes);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            secondSignView.setPenColor(commentObj.penColor);
            secondSignView.setPenSize(commentObj.penSize);

            // When the second box is padding, its pad is hidden, leaving only the real character
            // to write.
            String secoudNum = displayText.subSequence(1, 2).toString();
            if (secoudNum.equals(ideographicSpace)) {
                secondSignView.setVisibility(View.INVISIBLE);
            }

            if (commentObj.isShowBgText) numBox2.addView(wordView2);
            numBox2.addView(secondSignView);
            redoButton2 = new ImageButton(context);
            redoButton2.setLayoutParams(delprl);
            redoButton2.setBackground(configManager.getTWOWORD_DELETE());
            numBox2.addView(redoButton2);
            TextView cancelView_text2 = new TextView(context);
            cancelView_text2.setText("重写");
            cancelView_text2.setTextColor(Color.WHITE);
            cancelView_text2.setGravity(Gravity.CENTER);
            cancelView_text2.setLayoutParams(delprl);
            numBox2.addView(cancelView_text2);

            TextView split = new TextView(context);
            // The spacer between the boxes takes a third of the width that the two boxes leave.
            split.setLayoutParams(new LinearLayout.LayoutParams((dialogWidth - wordbgHeight * 2) / 3, LinearLayout.LayoutParams.WRAP_CONTENT));
            numLayout.addView(split);
            numLayout.addView(numBox2);
            contentColumn.addView(numLayout);
            LinearLayout tth = new LinearLayout(context);
            // The button row is 6% of the display width high, with side margins of an eighth of
            // the panel width each.
            LinearLayout.LayoutParams bllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (wm.getDefaultDisplay().getWidth() * 0.06));
            bllp.gravity = Gravity.CENTER;
            bllp.leftMargin = bllp.rightMargin = dialogWidth / 8;
            tth.setOrientation(LinearLayout.HORIZONTAL);
            tth.setLayoutParams(bllp);
            tth.setGravity(Gravity.CENTER);
            GradientDrawable cgd = new GradientDrawable();//设置矩形
            cgd.setCornerRadius(DisplayUtils.dp2px(10));
            cgd.setColor(Color.WHITE);  //设置矩形的颜色
            cgd.setStroke(1, Color.GRAY);   //设置边框的粗细和颜色

            GradientDrawable fpgd = new GradientDrawable();//设置矩形
            fpgd.setCornerRadius(DisplayUtils.dp2px(10));
            fpgd.setColor(Color.WHITE);  //设置矩形的颜色
            fpgd.setStroke(1, Color.BLUE);   //设置边框的粗细和颜色

            GradientDrawable psgd = new GradientDrawable();//设置矩形
            psgd.setCornerRadius(DisplayUtils.dp2px(10));
            psgd.setColor(Color.BLUE);  //设置矩形的颜色

            // All four buttons are created, and updatePageButtons decides which are visible on the
            // current page.
            prevPageButton = createButton("上一页", fpgd, Color.BLUE, dialogWidth / 5);
            nextPageButton = createButton("下一页", psgd, Color.WHITE, dialogWidth / 5);
            cancelButton = createButton("取消", cgd, Color.GRAY, dialogWidth / 5);
            finishButton = createButton("完成", psgd, Color.WHITE, dialogWidth / 5);

            tth.addView(cancelButton);
            tth.addView(prevPageButton);
            tth.addView(nextPageButton);
            tth.addView(finishButton);
            updatePageButtons();
            td.addView(tth);
            // One touch listener serves the four buttons, both redo buttons and both pads.
            LocalTouchListener tl = new LocalTouchListener(this);
            finishButton.setOnTouchListener(tl);
            cancelButton.setOnTouchListener(tl);
            prevPageButton.setOnTouchListener(tl);
            nextPageButton.setOnTouchListener(tl);
            redoButton1.setOnTouchListener(tl);
            redoButton2.setOnTouchListener(tl);
            signPad.setOnTouchListener(tl);
            secondSignView.setOnTouchListener(tl);
        }
    }

    /**
     * Copies both pads' output into the per-box arrays at pageIndex and pageIndex + 1. A pad with
     * fewer than five recorded points leaves its slot unchanged, so an earlier result survives. A
     * padding second box gets two blank 10 by 10 bitmaps and a null record. Any Throwable ends the
     * dialog through releaseAndFinish.
     */
    final void saveCurrentStrokes() {
        try {
            if (hasStrokes(signPad)) {
                interceptBitmaps[pageIndex] = signPad.getInterceptBitmapForLr();
                fixedBitmaps[pageIndex] = signPad.getFixedBitmap();
                pointsRecords[pageIndex] = signPad.getPointsRecordString();
            }

            if (hasStrokes(secondSignView)) {
                interceptBitmaps[pageIndex + 1] = secondSignView.getInterceptBitmapForLr();
                fixedBitmaps[pageIndex + 1] = secondSignView.getFixedBitmap();
                pointsRecords[pageIndex + 1] = secondSignView.getPointsRecordString();
            } else {
                // Reading position pageIndex + 1 relies on displayText having an even length,
                // which the padding provides.
                String cs = displayText.subSequence(pageIndex + 1, pageIndex + 2).toString();
                if (cs.equals(ideographicSpace)) {
                    interceptBitmaps[pageIndex + 1] = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                    fixedBitmaps[pageIndex + 1] = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                    pointsRecords[pageIndex + 1] = null;
                }
            }
        } catch (Throwable e) {
            releaseAndFinish();
        }
    }

    /**
     * The page is pageIndex / 2, and the page count is spanIndexes.size() / 2, since spanIndexes
     * is as long as displayText. A single page shows cancel and finish, and the first of several
     * shows cancel and next. The last page shows previous, cancel and finish; any other page shows
     * previous, next and cancel. Example: 6 boxes make 3 pages, and pageIndex 4 is page 2, the
     * last.
     */
    final void updatePageButtons() {
        if (((pageIndex / BOXES_PER_PAGE) == 0 && (spanIndexes.size() / BOXES_PER_PAGE) == 1)) {
            prevPageButton.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else if ((pageIndex / BOXES_PER_PAGE) == 0 && (spanIndexes.size() / BOXES_PER_PAGE) > 1) {
            prevPageButton.setVisibility(View.GONE);
            nextPageButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        } else if ((pageIndex / BOXES_PER_PAGE) > 0 && (spanIndexes.size() / BOXES_PER_PAGE) == (pageIndex / BOXES_PER_PAGE) + 1) {
            prevPageButton.setVisibility(View.VISIBLE);
            nextPageButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.VISIBLE);
        } else {
            prevPageButton.setVisibility(View.VISIBLE);
            nextPageButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when every non-padding box has a saved bitmap. Padding boxes are skipped, and
     * an empty array gives true.
     */
    final boolean allCharsFilled() {
        for (int j = 0; j < interceptBitmaps.length; j++) {
            String cs = displayText.subSequence(j, j + 1).toString();
            if (cs.equals(ideographicSpace)) {
            } else if (interceptBitmaps[j] == null || interceptBitmaps[j].equals("")) {
                return false;
            }
        }
        return true;
    }

    private void buildDoubleSignatureLayout() {

        ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // With the two calls above, this puts the Activity into full-screen landscape before the
        // views are built; context must be an Activity.
        DisplayUtils.setFullScreen((Activity) context);

        // Hosts a double signature view configured from commentObj, and its results go to a
        // DoubleSignListener built with this instance. For this mode, getResultBitmap returns the
        // doubleViewBitmap field.
        rootView = new LinearLayout(context);
        rootView.setBackgroundColor(Color.GRAY);
        rootView.setGravity(Gravity.CENTER);

        // An empty commitment is replaced by a fixed default label before the view is created.
        if (commentObj != null && commentObj.commitment.equals("")) {
            commentObj.commitment = "批注书写";
        }

        BJCADoubleSignatureView doubleSign = new BJCADoubleSignatureView(context, commentObj.doubleViewScale, commentObj.commitment);
        doubleSign.setActivity((Activity) context);
        doubleSign.setBackgroundColor(Color.WHITE);
        doubleSign.setAnySignImgType(AnySignImgType.SIGN_LR_CUTOUT_IMG);
        doubleSign.setPenColor(commentObj.penColor);
        doubleSign.setPenSize(commentObj.penSize);
        rootView.addView(doubleSign.getDoubleSignLinearLayout());
        DoubleSignListener mDoubleSignListener = new DoubleSignListener(this);

        doubleSign.setDoubleListener(mDoubleSignListener);
    }

    /**
     * isOriginalMode always builds the portrait layout. Otherwise the current orientation decides,
     * and a configuration that is neither landscape nor portrait builds nothing.
     */
    private void buildNormalOrientationLayout() {
        if (!commentObj.isOriginalMode) {
            int screenOrientation = context.getResources().getConfiguration().orientation;
            if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                isPortrait = false;
                buildLandscapeLayout();
            } else if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = true;
                buildNormalLayout();
            }

        } else {
            isPortrait = true;
            buildNormalLayout();
        }
    }

    /**
     * Maps the edit field's cursor to a commitment character at four edit positions per character.
     * It then highlights that character in the commitment line and the pad background. Example:
     * cursor 13 with a 10-character commitment picks index 3. When the field length divided by
     * four, rounded down, equals the commitment length, a fixed message replaces the commitment
     * and the background glyph is cleared.
     */
    final void updateCurrentCharHint() {
        SpannableString ss = new SpannableString(commitmentText);
        int mCurrentIndex = inputEdit.getSelectionStartWithoutLineBreak();
        int mCurrentEditTextLen = inputEdit.getEditableWithoutLineBreak().length();
        // each entered character occupies four positions in the edit text
        int maxNum = 4;
        if (mCurrentEditTextLen / maxNum == commitmentText.length()) {
            commitmentView.setText("您已输入完毕！");
            bgTextView.setText("");
        } else if (mCurrentIndex / maxNum >= 0 && mCurrentIndex / maxNum < commitmentText.length()) {
            String ch = commitmentText.subSequence(mCurrentIndex / maxNum, mCurrentIndex / maxNum + 1).toString();
            // When format returns empty for the character, the glyph bitmaps are posted instead,
            // and the commitment line and background are left as they were.
            if (TextUtils.isEmpty(BJCAAnySignGenUtil.format(ch))) {
                sendBitmapsToHandler(ch);
            } else {
                RelativeSizeSpan span = new RelativeSizeSpan(commentObj.currentEditBarTextSize);
                RelativeSizeSpan first = new RelativeSizeSpan(SMALL_TEXT_SCALE);

                if (commentObj.currentEditBarTextSize == -1) {
                    ss.setSpan(first, mCurrentIndex / maxNum, mCurrentIndex / maxNum + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ss.setSpan(span, mCurrentIndex / maxNum, mCurrentIndex / maxNum + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Uses the colour that the layout build resolved and stored.
                ss.setSpan(new ForegroundColorSpan(commentObj.currentEditBarTextColor),
                        mCurrentIndex / maxNum, mCurrentIndex / maxNum + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                bgTextView.setText(ch);
                commitmentView.setText(ss);
            }
        }
    }

    /**
     * Releases the sign panel, finishes the host Activity, then destroys the writing pad. Null
     * fields are skipped, so a second call only finishes the Activity again. context must be an
     * Activity.
     */
    final void releaseAndFinish() {
        if (null != signView) {
            signView.release();
            signView = null;
        }

        if (null != context) {
            ((Activity) context).finish();
        }

        destroySignView();
    }

    /**
     * Reads the system property qemu.hw.mainkeys through SystemProperties.get by reflection on API
     * 19 and above. Any failure, or an older API, gives null.
     */
    private String getEmulatorKeyProperty() {
        String keys = null;
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getDeclaredMethod("get", String.class);
                method.setAccessible(true);
                keys = (String) method.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return keys;
    }

    /**
     * Tries text sizes upward from 1 until the font height, bottom minus top, reaches four fifths
     * of bitmapHeight, and uses the baseline that centres that height. The bitmap is 1.2 times the
     * text width, with the text centred across it. Example: a bitmapHeight of 200 aims for a font
     * height of 160. An empty text measures 0 wide, and Bitmap.createBitmap rejects a zero width.
     */
    public Bitmap createTextBitmap(String text, int color, int bitmapHeight) {
        int textHeight = bitmapHeight * 4 / 5;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        float h, textSize, x, y;
        textSize = 0;
        do {
            paint.setTextSize(++textSize);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            h = metrics.bottom - metrics.top;
            y = (bitmapHeight - h) / 2 - metrics.top;
        } while (h < textHeight);

        float textWidth = paint.measureText(text);
        int bitmapWidth = (int) (textWidth * 1.2);

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFF);

        x = (bitmapWidth - textWidth) / 2;

        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    /**
     * Space (32) becomes the ideographic space (12288), and printable ASCII from 33 to 126 moves
     * up by 65248 into the full-width forms, so "A" (65) becomes 65313. All other characters are
     * kept.
     */
    public String toFullWidth(CharSequence input) {
        char[] c = input.toString().toCharArray();

        for (int i = 0; i < c.length; i++) {
            if (c[i] == 32)
                c[i] = 12288;
            else if (c[i] < 127 && c[i] > 32)
                c[i] = (char) (c[i] + 65248);
        }
        return new String(c);
    }

    public void buildLayoutByType() {
        try {
            // Dispatch to the appropriate layout
            CommentInputType type = inputType;
            // Any Throwable from a builder is printed and swallowed, so rootView may be missing or
            // only partly built afterwards, and the caller gets no signal.
            if (type == CommentInputType.Normal) {
                buildNormalOrientationLayout();
            } else if (type == CommentInputType.WhiteBoard) {
                buildWhiteBoardLayout();
            } else if (type == CommentInputType.Scrollable) {
                buildScrollableLayout();
            } else if (type == CommentInputType.DoubleView) {
                buildDoubleSignatureLayout();
            } else if (type == CommentInputType.Optional) {
                buildOptionalLayout();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        confirmListener = listener;
    }

    /**
     * The input is accepted: marks the dialog confirmed and tells the confirm listener.
     */
    void confirm() {
        isConfirmed = true;
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    /**
     * Looks up the platform's config_showNavigationBar boolean by name. If it is found, the
     * property from getEmulatorKeyProperty overrides it: "1" means no bar and "0" means a bar.
     * Without the resource, a device lacking a permanent menu key is taken to have a bar.
     */
    public boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");

        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // Check emulator override properties
            String property = getEmulatorKeyProperty();
            if ("1".equals(property)) {
                return false;
            }
            if ("0".equals(property)) {
                return true;
            }
            return hasNav;
        }

        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Returns the platform navigation_bar_height dimension in pixels, or 0 when hasNavigationBar
     * is false or the resource is missing.
     */
    public int getNavigationBarHeight(Context context) {
        if (hasNavigationBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return res.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Returns null for any type but Scrollable.
     */
    public Bitmap getScrollableBitmap() {
        Bitmap result = null;
        if (inputType == CommentInputType.Scrollable) {
            result = signView.getScrollBitmap();
        }
        return result;
    }

    /**
     * Produces the final image for the current mode. Normal stitches the bitmapList tiles into
     * rows of mass_words_in_single_line. Scrollable and WhiteBoard take the panel's bitmap, and
     * DoubleView returns doubleViewBitmap. Optional lays the written and printed characters into
     * single_width by single_height. Normal returns null for an empty list or a null first tile.
     */
    public Bitmap getResultBitmap() {
        Bitmap result = null;

        if (inputType == CommentInputType.Normal) {
            if (bitmapList != null && bitmapList.size() > 0) {
                int curPosX = 0;
                int y = 0;

                // inc is the first tile's height, and it serves as the height of every later row.
                int inc = 0;
                Bitmap b;

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                short columnCount = (short) dialogAttribute.mass_words_in_single_line;

                for (int i = 0; i < bitmapList.size(); i++) {
                    if (result == null) {
                        result = bitmapList.get(i);

                        if (result == null) {
                            return null;
                        }

                        inc = result.getHeight();
                    } else {
                        Bitmap tmp = bitmapList.get(i);

                        // Example with 3 per row and five 50 by 50 tiles: tiles 1 and 2 widen the
                        // first row to 150 by 50. Tile 3 starts a new row, making the image 150 by
                        // 100 with the tile at 0, 50, and tile 4 goes at 50, 50. Later rows draw
                        // into the width that the first row set.
                        if (i % columnCount == 0) {
                            b = Bitmap.createBitmap(result.getWidth(), result.getHeight() + inc, Bitmap.Config.ARGB_8888);
                            Canvas temp = new Canvas();
                            temp.setBitmap(b);

                            temp.drawBitmap(result, 0, 0, paint);
                            temp.drawBitmap(tmp, 0, result.getHeight() + 0, paint);

                            curPosX = tmp.getWidth();
                            y = y + inc;

                            result = b.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            // y is 0 only on the first row, which grows the image sideways. Later
                            // rows draw into a copy at the running x position.
                            if (y != 0) {
                                b = result.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas temp = new Canvas();
                                temp.setBitmap(b);
                                temp.drawBitmap(tmp, curPosX, y, paint);
                                curPosX += tmp.getWidth();
                                result = b.copy(Bitmap.Config.ARGB_8888, false);
                            } else {
                                b = Bitmap.createBitmap(result.getWidth() + tmp.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);

                                Canvas temp = new Canvas();
                                temp.setBitmap(b);
                                temp.drawBitmap(result, 0, 0, paint);
                                temp.drawBitmap(tmp, result.getWidth() + 0, y, paint);
                                tmp.getWidth();
                                result = b.copy(Bitmap.Config.ARGB_8888, false);
                            }
                        }
                    }
                }
            }
        } else if (inputType == CommentInputType.Scrollable || inputType == CommentInputType.WhiteBoard) {
            result = signView.getBitmap();
        } else if (inputType == CommentInputType.DoubleView) {
            result = doubleViewBitmap;
        } else if (inputType == CommentInputType.Optional) {
            String hanxin = dialogAttribute.commitment;
            double fitHeight = 1.0;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            ArrayList<Integer> lineIndex = new ArrayList<Integer>();
            ArrayList<String> tellyou = new ArrayList<String>();
            List<Bitmap> myList = new ArrayList<Bitmap>();
            Bitmap temp;
            Bitmap[] tempBitmaps = new Bitmap[textBuffer.length()];
            String[] tempPoints = new String[textBuffer.length()];
            int j = 0;
            // tempBitmaps and tempPoints receive the saved results of the non-padding boxes in
            // order. That is also the order of the marked characters, the indexMap entries of 0 or
            // above, which k walks below.
            for (int i = 0; i < displayText.length(); i++) {
                String cs = displayText.subSequence(i, i + 1).toString();
                if (cs.equals(ideographicSpace)) {
                } else {
                    tempBitmaps[j] = interceptBitmaps[i];
                    tempPoints[j] = pointsRecords[i];
                    j++;
                }
            }
            // The cell height comes from computeFitScale over the whole commitment length and is
            // rounded up; cells for plain characters are square.
            fitHeight = computeFitScale(tempBitmaps, hanxin.length());
            dialogAttribute.mass_word_height = (int) Math.ceil(fitHeight);
            dialogAttribute.mass_word_width = dialogAttribute.mass_word_height;
            int k = 0;
            for (int i = 0; i < indexMap.size(); i++) {
                temp = Bitmap.createBitmap(dialogAttribute.mass_word_width, dialogAttribute.mass_word_height, Bitmap.Config.ARGB_8888);
                int tsize = (int) (dialogAttribute.mass_word_width * 0.5);
                // Marked characters replay their strokes at cell height, keeping the box bitmap's
                // aspect ratio. Plain characters are printed in black at half the cell width, and
                // brackets are skipped.
                if (indexMap.get(i) >= 0) {
                    temp = drawStrokesScaled(tempBitmaps[k], tempPoints[k], dialogAttribute.mass_word_height * tempBitmaps[k].getWidth() / tempBitmaps[k].getHeight(), dialogAttribute.mass_word_height);
                    k++;
                } else if (indexMap.get(i) == -1) {
                    temp = drawTextOnBitmap(temp, String.valueOf(spannedText.subSequence(i, i + 1)), tsize, Color.BLACK);
                } else {
                    continue;
                }
                myList.add(temp);
            }

            Bitmap resultingImage = Bitmap.createBitmap((int) dialogAttribute.single_width, (int) dialogAttribute.single_height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvs = new Canvas(resultingImage);

            canvs.drawColor(Color.WHITE);
            int x = 0;
            int row = 0;
            // Tiles go left to right and wrap when the next one would pass single_width, with each
            // row one cell height lower. Example: with width 600 and cell 60, a tile that would
            // end at 620 is drawn at 0, 60 instead.
            for (int t = 0; t < myList.size(); t++) {
                if (myList.get(t).getWidth() + x > dialogAttribute.single_width) {
                    row++;
                    x = 0;
                }
                canvs.drawBitmap(myList.get(t), x, dialogAttribute.mass_word_height * row, paint);
                x = x + myList.get(t).getWidth();
            }

            result = resultingImage;
        }

        return result;
    }

    /**
     * Destroys the writing pad and clears the field, so repeated calls do nothing.
     */
    public void destroySignView() {
        if (signPad != null) {
            signPad.destroy();
            signPad = null;
        }
    }

}
