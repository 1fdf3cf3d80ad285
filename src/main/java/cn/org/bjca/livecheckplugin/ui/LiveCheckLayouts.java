/*
 * Builds the live face-check screens in code: a camera page, a start prompt and a per-step prompt,
 * plus helpers that load asset images and read the status bar height. Sizes are fractions of the
 * display's pixel width and height, so each layout scales with the screen it runs on. Key child
 * views get string tags from LiveViewTags, so they can be found later with findViewWithTag on the
 * returned root. Images come from the app's assets folder through loadAssetDrawable, not from
 * resources.
 */
package cn.org.bjca.livecheckplugin.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.org.bjca.livecheckplugin.camera.CameraPreview;
import cn.org.bjca.livecheckplugin.util.DensityUtil;
import cn.org.bjca.livecheckplugin.widget.StepProgressView;
import cn.org.bjca.livecheckplugin.widget.StepViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class LiveCheckLayouts {
    //构建相机界面
    public static LinearLayout buildCameraLayout(Context context) {

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //windowsManager提供了窗口管理
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //显示器像素对象
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        //显示器宽度
        int mScreenWidth = outMetrics.widthPixels;
        //显示器高度
        int mScreenHeight = outMetrics.heightPixels;
        //获取状态栏高度，结果未使用
        getStatusBarHeight(context);
        //预览框高度
        int mPreviewHeight = (int) (mScreenWidth * 1.0 * 640 / 480);

        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.92)));

        LinearLayout backLayout = new LinearLayout(context);
        backLayout.setGravity(Gravity.CENTER);
        backLayout.setOrientation(LinearLayout.HORIZONTAL);
        backLayout.setBackgroundColor(Color.WHITE);
        backLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mScreenHeight * 0.07)));
        backLayout.setVisibility(View.VISIBLE);

        TextView backTv = new TextView(context);
        backTv.setTag(LiveViewTags.BACK_TAG);
        // The three top-bar children take 15%, 70% and 15% of the width, so together they fill the
        // row exactly.
        backTv.setLayoutParams(new LinearLayout.LayoutParams((int) (mScreenWidth * 0.15), ViewGroup.LayoutParams.MATCH_PARENT));
        backTv.setText("取消");
        backTv.setGravity(Gravity.CENTER);
        backTv.setTextColor(Color.GRAY);
        backTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        TextView hintTv = new TextView(context);
        hintTv.setLayoutParams(new LinearLayout.LayoutParams((int) (mScreenWidth * 0.7), ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView switchCamera = new ImageView(context);
        switchCamera.setLayoutParams(new LinearLayout.LayoutParams((int) (mScreenWidth * 0.15), ViewGroup.LayoutParams.MATCH_PARENT));
        switchCamera.setImageDrawable(loadAssetDrawable(context, "LiveImage/switch_camera.png"));
        int padding = DensityUtil.dpToPx(context, 17);
        switchCamera.setPadding(padding, padding, padding, padding);
        switchCamera.setTag(LiveViewTags.SWITCH_CAMERA_TAG);

        // INVISIBLE rather than GONE keeps the button's 15% slot. On a device with fewer than two
        // cameras, the cancel text and hint therefore stay where they are.
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount < 2) {
            switchCamera.setVisibility(View.INVISIBLE);
        } else {
            switchCamera.setVisibility(View.VISIBLE);
        }

        backLayout.addView(backTv);
        backLayout.addView(hintTv);
        backLayout.addView(switchCamera);
        linearLayout.addView(backLayout);

        CameraPreview preview = new CameraPreview(context);
        preview.setTag(LiveViewTags.PREVIEW_TAG);
        preview.setLayoutParams(new RelativeLayout.LayoutParams(mScreenWidth, mPreviewHeight));
        mainLayout.addView(preview);

        ImageView topIv = new ImageView(context);
        topIv.setTag(LiveViewTags.TOP_IV_TAG);
        // The mask is set as a background, so it is stretched over a width-by-width square pinned
        // to the top of the main area.
        topIv.setBackground(loadAssetDrawable(context, "LiveImage/cloudwalk_face_main_camera_mask.png"));
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topIv.setLayoutParams(topParams);
        mainLayout.addView(topIv);

        RelativeLayout bottomRl = new RelativeLayout(context);
        bottomRl.setTag(LiveViewTags.BOTTOM_RL_TAG);
        // The white panel fills what the 92% area leaves below the square mask: for 1080x2340 that
        // is 2152 - 1080 = 1072px. It is added after the preview, so it is drawn over the part of
        // the taller preview that lies below the mask.
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(mScreenWidth, (int) (mScreenHeight * 0.92) - mScreenWidth);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomRl.setLayoutParams(bottomParams);
        bottomRl.setBackgroundColor(Color.WHITE);

        StepProgressView faceStep = new StepProgressView(context);
        faceStep.setTag(LiveViewTags.FACE_STEP_PROCESS_TAG);
        // The progress view starts with progress equal to its max of 8. It is a fixed 80dp square
        // in the panel's top-right corner, and it is added after the pager so it is drawn above
        // it.
        faceStep.setMax(8);
        faceStep.setPadding(5, 5, 5, 5);
        faceStep.setProgress(8);
        RelativeLayout.LayoutParams processParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, 80), DensityUtil.dpToPx(context, 80));
        processParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        processParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        faceStep.setLayoutParams(processParams);

        StepViewPager viewPager = new StepViewPager(context);
        viewPager.setTag(LiveViewTags.VIEW_PAGER_TAG);
        RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pagerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewPager.setLayoutParams(pagerParams);

        bottomRl.addView(viewPager);
        bottomRl.addView(faceStep);
        mainLayout.addView(bottomRl);
        linearLayout.addView(mainLayout);

        return linearLayout;
    }

    //构建开始界面
    public static RelativeLayout buildStartLayout(Context context) {

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        //取显示器宽度的0.4倍
        int padding = (int) (outMetrics.widthPixels * 0.4);

        //动作说明界面
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);

        //动作说明项的容器
        LinearLayout faceStepLayout = new LinearLayout(context);
        faceStepLayout.setGravity(Gravity.CENTER);
        faceStepLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams faceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        faceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        faceStepLayout.setLayoutParams(faceParams);

        //图片说明
        ImageView imageView = new ImageView(context);
        imageView.setTag(LiveViewTags.FACE_START_TAG);
        // The image side is 0.8 of the 40%-of-width padding, so 32% of screen width. For 1080px:
        // padding 432, side (int)345.6 = 345px.
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams((int) (padding * 0.8), (int) (padding * 0.8));
        imageView.setBackground(loadAssetDrawable(context, "LiveImage/live_start.png"));
        imageView.setLayoutParams(imageLayout);
        faceStepLayout.addView(imageView);

        //提示语句
        TextView textView = new TextView(context);
        // The step layout's text carries this same tag. If both blocks are in one tree, a lookup
        // by this tag returns whichever one is found first.
        textView.setTag(LiveViewTags.FACE_STEP_TIP_TAG);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, DensityUtil.dpToPx(context, 6), 0, 0);
        params.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setText("请按图示将人脸放入取景框中");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF999999);
        faceStepLayout.addView(textView);

        relativeLayout.addView(faceStepLayout);
        return relativeLayout;

    }

    //构建动作执行界面
    public static RelativeLayout buildStepLayout(Context context) {

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        //取显示器宽度的0.4倍
        int padding = (int) (outMetrics.widthPixels * 0.4);

        //样式跟buildStartLayout基本一样。下面就不说了
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.setBackgroundColor(Color.WHITE);

        LinearLayout faceStepLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams faceParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        faceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        faceStepLayout.setLayoutParams(faceParams);
        faceStepLayout.setGravity(Gravity.CENTER);
        faceStepLayout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(context);
        imageView.setTag(LiveViewTags.FACE_STEP_TAG);
        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams((int) (padding * 0.8), (int) (padding * 0.8));
        imageView.setLayoutParams(imageLayout);
        imageView.setBackground(loadAssetDrawable(context, "LiveImage/head.png"));
        faceStepLayout.addView(imageView);

        TextView textView = new TextView(context);
        textView.setTag(LiveViewTags.FACE_STEP_TIP_TAG);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        // 提示文字与图片间隔6dp
        params.setMargins(0, DensityUtil.dpToPx(context, 6), 0, 0);
        // setMargins changed the params object already attached above. Setting it again makes the
        // view request a new layout with the 6dp margin.
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF999999);
        faceStepLayout.addView(textView);

        relativeLayout.addView(faceStepLayout);
        return relativeLayout;
    }


    //Drawable用来表示可以绘制的资源,它可能是一张图片或者是一段颜色，
    //从assets中读取图片
    public static Drawable loadAssetDrawable(Context context, String fileName) {
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(is, null);
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0, statusBarHeight = 0;
        try {
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            // The boxed field value is turned to text and parsed back to get the int resource id.
            x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }


}
