/*
 * Plain mutable request object: the dialog reads the fields, and nothing here checks their values.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Color;

import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;

/**
 * What the caller asks SignCommentDialog to capture. Sizes are in pixels; -1 in the edit-bar
 * sizes and colours means the default.
 */
public class CommentObj {
    public String commitment = "";
    public int lineMax = 10;
    public CommentInputType mass_dlg_type = CommentInputType.Normal;
    public float single_width = 600;
    public float single_height = 200;
    /**
     * Cell size of one written word in the result, with mass_words_in_single_line giving how many
     * cells make one line.
     */
    public int mass_word_width = 50;
    public int mass_word_height = 50;
    public int mass_words_in_single_line = 10;
    public int penColor = Color.BLACK;
    public int penSize = 5;
    public boolean isdistinguish;
    public int ocrErrorTime;
    public boolean isNoBrushes;
    public int editBarTextSize = -1;
    public float currentEditBarTextSize = -1.0f;
    public int editBarTextColor = -1;
    public int currentEditBarTextColor = -1;
    public boolean isShowBgText = true;
    public boolean isOriginalMode;
    /**
     * Fraction of the screen that DoubleView and Optional take.
     */
    public float doubleViewScale = 0.9f;
    /**
     * Optional only: the ranges of the commitment to be copied by hand.
     */
    public IndexObj[] indexObjs = new IndexObj[0];
}
