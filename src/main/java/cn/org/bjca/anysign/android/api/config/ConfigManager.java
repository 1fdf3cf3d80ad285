/*
 * Keeps one process-wide ConfigManager that caches the display metrics and turns sizes into pixels
 * for the handwriting screens. getInstance stores the context, checkNeedReConfig copies the
 * metrics into fields, and every size method reads those cached fields. For that reason
 * checkNeedReConfig has to run first, and again after rotation. The drawable getters build fresh
 * rounded shapes through shape, whose corner and border widths also come from the cached density.
 */
package cn.org.bjca.anysign.android.api.config;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

/**
 * Screen metrics and the drawables of the handwriting screens. The drawables are plain shapes
 * made in code, the buttons among them with their word on them.
 */
public class ConfigManager {

    /**
     * Sizes given to getFitPxSize and getFlexablePxSize are meant for a screen 720 px wide.
     */
    private static final float DESIGN_WIDTH = 720f;

    private static ConfigManager instance;

    private Context context;
    private int screenWidth;
    private int screenHeight;
    private float density;
    private float densityDpi;
    private float xdpi;
    private float ydpi;

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
        }
        // Replaced on every call, and always with the application context, so the singleton never
        // holds an Activity; the metric fields are not touched here and stay 0 until
        // checkNeedReConfig runs.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Reads the screen again, since it changes when the device turns.
     */
    public void checkNeedReConfig() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        density = dm.density;
        densityDpi = dm.densityDpi;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
    }

    /**
     * Scales with the current screen width, so it follows the orientation.
     */
    public int getFlexablePxSize(int size) {
        // Example: size 100 on a 1080 px wide screen gives 100 * 1080 / 720 = 150, and the same
        // call on a 1920 px landscape width gives about 267.
        return Math.round(size * screenWidth / DESIGN_WIDTH);
    }

    /**
     * Scales with the shorter screen side, so it is the same in both orientations.
     */
    public int getFitPxSize(float size) {
        // Example: size 200 on a 1080 x 1920 screen uses 1080 and gives 300, whichever way the
        // device is held.
        return Math.round(size * Math.min(screenWidth, screenHeight) / DESIGN_WIDTH);
    }

    public int getScreenWidthPixals() {
        return screenWidth;
    }

    public int getScreenHeightPixals() {
        return screenHeight;
    }

    /**
     * The screen height less the status bar.
     */
    public int getAppUsableAreaHeight() {
        // Looks up the platform's status_bar_height dimension by name; when it is not found the id
        // is 0 and the full height is returned.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return screenHeight - (id > 0 ? context.getResources().getDimensionPixelSize(id) : 0);
    }

    public int dipToPixel(int dip) {
        return Math.round(dip * density);
    }

    public boolean isBelow7InchDevice() {
        // Each axis is converted from pixels to inches, then the diagonal is taken: 1080 / 400 =
        // 2.7 and 1920 / 400 = 4.8 give about 5.5 inches, so the result is true.
        double inchX = screenWidth / xdpi;
        double inchY = screenHeight / ydpi;
        return Math.sqrt(inchX * inchX + inchY * inchY) < 7;
    }

    public float getDeviceDensity() {
        // Returns densityDpi (such as 480), not the scale factor that dipToPixel multiplies by.
        return densityDpi;
    }

    public Drawable getOK() {
        return shape(Color.rgb(65, 115, 219), 0, "确定");
    }

    public Drawable getEraser() {
        return shape(Color.rgb(230, 140, 30), 0, "清除");
    }

    public Drawable getCancel() {
        return shape(Color.GRAY, 0, "取消");
    }

    public Drawable getDelete() {
        return shape(Color.rgb(210, 60, 60), 0, "删除");
    }

    public Drawable getDelete_ph() {
        return shape(Color.rgb(210, 60, 60), 0, "删除");
    }

    public Drawable getMultipleBackground() {
        return shape(Color.rgb(240, 240, 240), 0, null);
    }

    public Drawable getDoodleFrameWork() {
        return shape(Color.TRANSPARENT, Color.LTGRAY, null);
    }

    public Drawable getTextBackground() {
        return shape(Color.WHITE, Color.LTGRAY, null);
    }

    public Drawable getTWOWORD_TBG() {
        return shape(Color.WHITE, Color.rgb(65, 115, 219), null);
    }

    /**
     * The redo button of the two-box mode has its word drawn by a label over it.
     */
    public Drawable getTWOWORD_DELETE() {
        return shape(Color.rgb(210, 60, 60), 0, null);
    }

    private Drawable shape(int color, int strokeColor, String label) {
        // Each call builds a new drawable, so callers share no state. A strokeColor of 0 means no
        // border, which also means Color.TRANSPARENT cannot serve as a border colour.
        GradientDrawable drawable = label == null ? new GradientDrawable() : new LabelDrawable(label);
        drawable.setColor(color);
        drawable.setCornerRadius(dipToPixel(4));
        if (strokeColor != 0) {
            drawable.setStroke(dipToPixel(1), strokeColor);
        }
        return drawable;
    }

    /**
     * A filled shape with its word written in white across the middle.
     */
    private static class LabelDrawable extends GradientDrawable {
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelDrawable(String label) {
            this.label = label;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            Rect bounds = getBounds();
            // The text is sized from the bounds at draw time, so it follows the button's size: a
            // 100 px tall button gets 45 px text.
            paint.setTextSize(bounds.height() * 0.45f);
            // ascent is negative and descent is positive, so subtracting half their sum moves the
            // baseline down until the middle of the glyphs sits on the vertical centre.
            canvas.drawText(label, bounds.exactCenterX(), bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
