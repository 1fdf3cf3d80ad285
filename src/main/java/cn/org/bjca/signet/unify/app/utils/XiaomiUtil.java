/*
 * Detects whether the device runs MIUI and checks app-op permissions only on such devices. isMIUI
 * reads the system build.prop once, counts the device as MIUI if any of three MIUI keys is
 * present, and caches the answer in shared preferences. checkAppops uses that answer to query
 * AppOpsManager on API 21+ and treats every other device as granted. showXiaomiTipDialog shows a
 * guidance message whose confirm button either just closes the dialog or finishes the activity,
 * depending on the tip.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;

import cn.org.bjca.signet.unify.app.view.UnifyDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class XiaomiUtil {
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    private static final String KEY_IS_MI_UI = "KEY_IS_MI_UI";
    private static final String IS_MI_UI = "IS_MI_UI";
    private static final String NOT_MI_UI = "NOT_MI_UI";

    /**
     * 判断是否是基于小米MIUI系统
     */
    private static boolean isMIUI(Context context) {
        String isMiUI = AppShareUtil.getInfo(context, KEY_IS_MI_UI);
        // Only the stored values IS_MI_UI and NOT_MI_UI skip detection; an empty or unknown stored
        // value falls through and detects again.
        if (!StringUtil.isEmpty(isMiUI)) {
            if (IS_MI_UI.equals(isMiUI)) {
                return true;
            } else if (NOT_MI_UI.equals(isMiUI)) {
                return false;
            }
        }
        Properties prop = new Properties();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(new File(Environment
                    .getRootDirectory(), "build.prop"));
            prop.load(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read returns false without caching, so the next call tries the file again.
            return false;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        boolean miui = prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;

        AppShareUtil.setInfo(context, KEY_IS_MI_UI, miui ? IS_MI_UI : NOT_MI_UI);
        return miui;
    }

    /**
     * 检测是否开启权限
     *
     * @param checkOp 如 android:read_phone_state 读取电话状态
     */
    public static boolean checkAppops(Context context, String checkOp) {
        // Non-MIUI devices and API levels below 21 return true without querying app ops.
        if (isMIUI(context) && Build.VERSION.SDK_INT >= 21) {
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_IGNORED counts as denied; any other mode returned by checkOp leads to
            // true.
            if (AppOpsManager.MODE_IGNORED == appOpsManager.checkOp(checkOp,
                    Binder.getCallingUid(), context.getPackageName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 可配置提示信息
     */
    public static void showXiaomiTipDialog(Context context, String tip) {
        UnifyDialog dialog = new UnifyDialog(context);
        dialog.setTitle("提示");
        dialog.setMessage(tip);
        // The tip text is compared case-insensitively with OPS_TIP_CAMERA. Only the camera tip
        // makes the dialog cancelable.
        dialog.setCancelable(tip.equalsIgnoreCase(OPS_TIP_CAMERA));
        dialog.setOnSureClickListener("确定", view -> {
            // For any tip other than the camera one, confirming finishes the screen, so the
            // context must be an Activity.
            if (!tip.equalsIgnoreCase(OPS_TIP_CAMERA)) {
                ((Activity) context).finish();
            }
        });
        dialog.show();
    }

    //小米相关获取权限
    public static final String OPS_WRITE_STORAGE = "android:write_external_storage";
    /**
     * The OPS_* operation names are meant as checkOp values for checkAppops, and the OPS_TIP_*
     * strings as messages for showXiaomiTipDialog.
     */
    public static final String OPS_PHONE_STATE = "android:read_phone_state";
    public static final String OPS_CAMERA = "android:camera";
    public static final String OPS_TIP_CAMERA = "请前往安全中心>授权管理>应用授权管理中,打开本应用相机权限";
    public static final String OPS_TIP_PHONE_STATE = "请前往安全中心>授权管理>应用授权管理中,开启获取手机信息权限";
    public static final String OPS_TIP_WRITE_STORAGE = "请前往安全中心-->授权管理-->应用授权管理中,开启读写手机存储权限";
}
