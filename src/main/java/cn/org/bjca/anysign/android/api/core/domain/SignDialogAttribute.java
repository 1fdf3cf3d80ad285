/*
 * Plain holder with public fields and no checks. SignPanelView reads penColor and penSize for its
 * stroke paint, and both default to black and 5 px.
 */
package cn.org.bjca.anysign.android.api.core.domain;

import android.graphics.Color;

/**
 * Settings that SignCommentDialog copies from the comment object and hands to the writing panel.
 * The mass sizes stay 0 until set, so the dialog's fallbacks can tell them unset.
 */
public class SignDialogAttribute {
    public int mass_word_width;
    public int mass_word_height;
    public int mass_words_in_single_line;
    public float single_width;
    public float single_height;
    public int penColor = Color.BLACK;
    public int penSize = 5;
    public String commitment;
    public boolean isdistinguish;
    public int ocrErrorTime;
    public boolean isNoBrushes;
    public int lines;
    public CommentInputType mass_dlg_type;
}
