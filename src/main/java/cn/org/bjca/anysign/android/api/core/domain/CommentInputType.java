/*
 * Mode selector read from CommentObj.mass_dlg_type; SignPanelView treats Scrollable and WhiteBoard
 * specially.
 */
package cn.org.bjca.anysign.android.api.core.domain;

/**
 * The five handwriting capture modes that SignCommentDialog builds.
 */
public enum CommentInputType {
    Scrollable,
    WhiteBoard,
    Normal,
    DoubleView,
    Optional
}
