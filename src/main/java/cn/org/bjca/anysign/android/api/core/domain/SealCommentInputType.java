/*
 * Mapped onto CommentInputType by SealCommentObj.toCommentObj.
 */
package cn.org.bjca.anysign.android.api.core.domain;

/**
 * Capture modes of a seal comment: DoubleView, or WhiteBoard for every other case.
 */
public enum SealCommentInputType {
    WhiteBoard,
    DoubleView
}
