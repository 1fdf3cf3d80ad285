/*
 * Builds a panel with two writing pads and collects their finished words into one list. A
 * touch-down on either pad first moves the other pad's word into the list through takeWord and
 * clears that pad, so words are kept in the order they were finished. Confirm takes any words
 * still on the pads, pad 0 first, and joinWords lays all collected words side by side in one
 * bitmap for the listener; rewrite empties the list and both pads. The setters must come before
 * getDoubleSignLinearLayout, which reads the pen and background settings while it builds the pads,
 * and setActivity must come before cancel is pressed.
 */
package cn.org.bjca.anysign.core.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.org.bjca.anysign.component.signatureview.consts.AnySignImgType;

import java.util.ArrayList;
import java.util.List;

/**
 * Two writing boxes used in turn: starting to write in one box takes the other box's word and
 * clears it. Confirm puts the words taken, left to right, into one image.
 */
public class BJCADoubleSignatureView {

    public interface OnDoubleSignListener {
        void onSignResult(Bitmap bitmap);
    }

    private final Context context;
    private final float scale;
    private final String commitment;
    /**
     * Finished words in the order they were completed; joinWords places them left to right in this
     * order.
     */
    private final List<Bitmap> words = new ArrayList<>();
    private final BJCAAnySignCmd526TouchViewForApi[] pads = new BJCAAnySignCmd526TouchViewForApi[2];
    private Activity activity;
    private int backgroundColor = Color.WHITE;
    private AnySignImgType imgType = AnySignImgType.SIGN_LR_CUTOUT_IMG;
    private int penColor = Color.BLACK;
    private int penSize = 5;
    private OnDoubleSignListener listener;

    public BJCADoubleSignatureView(Context context, float scale, String commitment) {
        this.context = context;
        this.scale = scale;
        this.commitment = commitment;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setAnySignImgType(AnySignImgType type) {
        imgType = type;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setPenSize(int size) {
        penSize = size;
    }

    public void setDoubleListener(OnDoubleSignListener listener) {
        this.listener = listener;
    }

    /**
     * The commitment to write, the two boxes side by side, and the cancel, rewrite and confirm
     * buttons, in a panel of scale times the landscape screen its caller asks for.
     */
    public LinearLayout getDoubleSignLinearLayout() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The longer screen side is always taken as the width and the shorter as the height: a
        // 1080x1920 screen at scale 0.8 gives 1536x864.
        int width = (int) (Math.max(metrics.widthPixels, metrics.heightPixels) * scale);
        int height = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * scale);
        // The square pad side is capped by both: for that example, min(475.2, 691.2) gives 475 px.
        int side = (int) Math.min(height * 0.55, width * 0.45);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(backgroundColor);

        TextView title = new TextView(context);
        title.setText(commitment);
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#222222"));
        layout.addView(title);

        LinearLayout boxes = new LinearLayout(context);
        boxes.setGravity(Gravity.CENTER);
        for (int i = 0; i < pads.length; i++) {
            // Each pad is square and anti-aliased, and has brushes (isNoBrushes false), so its
            // strokes thin as the pen moves faster.
            final BJCAAnySignCmd526TouchViewForApi pad = new BJCAAnySignCmd526TouchViewForApi(context, side, side, true, false);
            pad.setPenColor(penColor);
            pad.setPenSize(penSize);
            pad.setBackgroundColor(Color.rgb(245, 245, 245));
            // Returning false lets the pad's own onTouchEvent still draw the stroke after the
            // other pad's word has been taken.
            pad.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // Only the other pad is taken; the pad being touched keeps adding to its
                        // current word.
                        takeWord(pad == pads[0] ? pads[1] : pads[0]);
                    }
                    return false;
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            // Margins are a tenth of the side to the left and right and a twentieth above and
            // below.
            params.setMargins(side / 10, side / 20, side / 10, side / 20);
            boxes.addView(pad, params);
            pads[i] = pad;
        }
        layout.addView(boxes);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        }));
        buttons.addView(button("重写", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                words.clear();
                pads[0].clear();
                pads[1].clear();
            }
        }));
        buttons.addView(button("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pad 0 is taken before pad 1, so when both still hold a word, the first pad's
                // word comes first in the image.
                takeWord(pads[0]);
                takeWord(pads[1]);
                // takeWord skips empty cut-outs, so an empty list means no word was collected.
                if (words.isEmpty()) {
                    Toast.makeText(context, "请先书写", Toast.LENGTH_SHORT).show();
                } else if (listener != null) {
                    listener.onSignResult(joinWords());
                }
            }
        }));
        layout.addView(buttons);
        return layout;
    }

    private Button button(String label, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(label);
        button.setOnClickListener(onClick);
        return button;
    }

    private void takeWord(BJCAAnySignCmd526TouchViewForApi pad) {
        // With SIGN_LR_CUTOUT_IMG the word is trimmed to its written x-range at full pad height,
        // and a null cut means an empty pad, which is left as it is. With any other type the whole
        // pad is added, even when it is blank.
        Bitmap word = imgType == AnySignImgType.SIGN_LR_CUTOUT_IMG ? pad.getInterceptBitmapForLr() : pad.getFixedBitmap();
        if (word != null) {
            words.add(word);
            pad.clear();
        }
    }

    private Bitmap joinWords() {
        // The width is the sum and the height is the tallest word: words of 190x475 and 120x475
        // give a 310x475 image, with the second drawn from x 190. Shorter words are aligned to the
        // top.
        int width = 0;
        int height = 0;
        for (Bitmap word : words) {
            width += word.getWidth();
            height = Math.max(height, word.getHeight());
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int x = 0;
        for (Bitmap word : words) {
            canvas.drawBitmap(word, x, 0, null);
            x += word.getWidth();
        }
        return result;
    }
}
