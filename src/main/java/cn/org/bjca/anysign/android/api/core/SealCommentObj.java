/*
 * Mutable seal request that is turned into the general CommentObj through toCommentObj. Its
 * defaults differ from CommentObj: one line, and a 600 by 300 area.
 */
package cn.org.bjca.anysign.android.api.core;

import android.graphics.Color;

import cn.org.bjca.anysign.android.api.core.domain.CommentInputType;
import cn.org.bjca.anysign.android.api.core.domain.SealCommentInputType;

/**
 * What the caller asks for when the handwriting becomes a seal image.
 */
public class SealCommentObj {
    public String commitment = "";
    public int lineMax = 1;
    public SealCommentInputType mass_dlg_type = SealCommentInputType.WhiteBoard;
    public int penColor = Color.BLACK;
    public int penSize = 5;
    public float single_width = 600;
    public float single_height = 300;

    /**
     * The same request as a CommentObj, for the cell sizes SignCommentDialog works out from it.
     */
    CommentObj toCommentObj() {
        CommentObj obj = new CommentObj();
        obj.commitment = commitment;
        obj.lineMax = lineMax;
        // Only DoubleView is kept; any other type becomes WhiteBoard. Fields that are not copied,
        // such as the mass word sizes, keep the CommentObj defaults (50 by 50, 10 to a line).
        obj.mass_dlg_type = mass_dlg_type == SealCommentInputType.DoubleView ? CommentInputType.DoubleView : CommentInputType.WhiteBoard;
        obj.penColor = penColor;
        obj.penSize = penSize;
        obj.single_width = single_width;
        obj.single_height = single_height;
        return obj;
    }
}
