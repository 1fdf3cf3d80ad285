/*
 * A one-constant enum, so any value passed is SIGN_LR_CUTOUT_IMG or null.
 */
package cn.org.bjca.anysign.component.signatureview.consts;

/**
 * Image kinds a signature view can return. SIGN_LR_CUTOUT_IMG cuts each written box down to the
 * width of its strokes (left to right), keeping the box height.
 */
public enum AnySignImgType {
    SIGN_LR_CUTOUT_IMG
}
