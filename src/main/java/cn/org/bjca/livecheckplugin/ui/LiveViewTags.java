/*
 * String tags that LiveCheckLayouts attaches to its views with setTag, so each view can be found
 * again by tag. FACE_STEP_TIP_TAG is shared by the start and the step layouts.
 */
package cn.org.bjca.livecheckplugin.ui;

public class LiveViewTags {
    public static final String SWITCH_CAMERA_TAG = "SWITCHCAMERA";
    public static final String BACK_TAG = "BACK";
    public static final String PREVIEW_TAG = "PREVIEW";
    public static final String TOP_IV_TAG = "TOP_IV";
    public static final String BOTTOM_RL_TAG = "BOTTOM_RL";
    public static final String FACE_STEP_PROCESS_TAG = "FACE_STEP_PROCESS";
    public static final String VIEW_PAGER_TAG = "VIEW_PAGER";
    public static final String FACE_START_TAG = "FACE_START";
    public static final String FACE_STEP_TAG = "FACE_STEP";
    public static final String FACE_STEP_TIP_TAG = "FACE_STEP_TIP";
}
