/*
 * Builds its whole content in code instead of inflating a layout. The content is a horizontal row
 * holding a spinning ProgressBar and a white TextView on a translucent black panel. setMessage()
 * changes only the text.
 */
package com.evrozo.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small non-cancelable busy dialog with a message, shown while the camera screen recognises or switches mode.
 */
public class ProgressDialog2 extends Dialog {

    private final TextView messageView;

    public ProgressDialog2(Context context) {
        super(context);
        // 16 dp converted to pixels; on a density of 3.0 this is 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // ARGB 0xCC000000 is black at about 80% opacity, since 0xCC is 204 of 255.
        layout.setBackgroundColor(0xCC000000);
        layout.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setPadding(padding, 0, 0, 0);
        layout.addView(messageView);
        setContentView(layout);
        setCancelable(false);
        // The window background is made transparent so only the padded panel shows, without the
        // default dialog frame.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
