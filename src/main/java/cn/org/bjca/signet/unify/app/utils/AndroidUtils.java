/*
 * Static helpers shared across the app's screens: click throttling, a single modal progress
 * spinner, activity launching, screen measurement, map lookups, a repeating-key XOR used to read
 * scanned QR payloads, and input checks for phone numbers and passwords. All state is static, so
 * lastClickTime and pDialog are shared by every caller in the process. Methods that cast their
 * Context to Activity must be given an Activity, or the cast throws ClassCastException. Show a
 * progress dialog before work starts and call closeProgressDialog when it ends, since only that
 * call clears the shared reference.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AndroidUtils {
    public static final boolean isReal = false;
    public static final int DELAY = 1000;
    /**
     * Time of the last accepted click in epoch milliseconds. Rejected clicks leave it unchanged,
     * so a burst of taps cannot keep extending the lockout.
     */
    private static long lastClickTime;

    /**
     * Returns true and records the time only when more than DELAY ms have passed since the last
     * accepted click. E.g. after a click accepted at 0, a call at 800 gets false and one at 1001
     * gets true. Because the timestamp is static, one throttle covers every button in the app.
     */
    public static boolean isNotFastClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > DELAY) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }


    public PowerManager.WakeLock mWakeLock = null;

    /**
     * 关闭应用
     */
    public static void exitAPP(Context context) {
        // Finishes every task owned by this app and removes each from the recent-tasks list, which
        // closes all of its activities.
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.AppTask appTask : mActivityManager.getAppTasks()) {
            appTask.finishAndRemoveTask();
        }
    }


    /**
     * Single dialog shared by the show and close methods below. It stays non-null when hidden by
     * any path other than closeProgressDialog, and the next show call then shows it again.
     */
    private static ProgressDialog pDialog;

    /**
     * 显示进度框
     */
    public synchronized static void showProgressDialog(Context context) {
        // Returns without showing anything when the calling activity is already finishing, since a
        // dialog's window goes away with its activity. Otherwise a live dialog is reused even if
        // it belongs to another activity. When there is none, a new spinner is built with fixed
        // text, and the user cannot cancel it.
        if (((Activity) context).isFinishing()) {
            return;
        }
        // A dialog made on an activity that is finishing or gone is not shown again: its window
        // goes with that activity, so this activity gets a new one.
        if (pDialog == null || pDialog.getOwnerActivity().isFinishing() || pDialog.getOwnerActivity().isDestroyed()) {
            pDialog = new ProgressDialog(context);
            pDialog.setOwnerActivity((Activity) context);
            pDialog.setMessage("请稍候...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

        } else {
            pDialog.show();
        }
    }

    /**
     * 显示进度框
     */
    public static void showProgressDialogWithText(Context context, String text) {
        // Unlike showProgressDialog, this is not synchronized and does not check whether the
        // context is finishing. The text reaches only a newly built dialog: when a live one
        // already exists, it is shown again with its old message.
        if (pDialog == null || pDialog.getOwnerActivity().isFinishing() || pDialog.getOwnerActivity().isDestroyed()) {
            pDialog = new ProgressDialog(context);
            pDialog.setOwnerActivity((Activity) context);
            pDialog.setMessage(text);
            pDialog.show();
            pDialog.setCancelable(false);
        }
        pDialog.show();
    }

    /**
     * 关闭进度框
     */

    public synchronized static void closeProgressDialog() {
        // Only a dialog that is showing is released. A hidden one keeps its reference and is shown
        // again by the next show call.
        if (null != pDialog && pDialog.isShowing()) {
            // The window of a dialog whose activity is gone went with it, so it is only dropped.
            if (!pDialog.getOwnerActivity().isDestroyed()) {
                pDialog.dismiss();
            }
            pDialog = null;
        }
    }

    /**
     * 跳转默认activity，不带返回值
     */
    public static void jumpActivity(Context context, Class<?> cls, Bundle bundle) {
        // Starts cls carrying the bundle's extras, with no result expected back.
        Intent intent = new Intent(context, cls);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * 跳转默认activity，带返回值
     */
    public static void jumpActivity(Context context, Class<?> cls, Bundle bundle, int requestCode) {
        // Extras are added only for a non-null bundle. The result later reaches the calling
        // activity's onActivityResult tagged with requestCode, so context must be that Activity.
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    // dp转px
    public static int dp2px(Context context, float dpValue) {
        // Multiplies by the display density and adds 0.5 before truncating, which rounds positive
        // values to the nearest pixel. E.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    // 获取屏幕高度
    public static int getScreenHeight(Context context, boolean isDp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int mScreenHeight = dm.heightPixels;// (pix)

        if (!isDp) {
            return mScreenHeight;
        } else {
            // Pixels are divided by density and truncated, e.g. 1920 px at density 3.0 gives 640
            // dp.
            return (int) (mScreenHeight / dm.density);// (dp)
        }
    }

    // 获取屏幕宽度（取宽高中较小的一边）
    public static int getScreenWidth(Context context, boolean isDp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        int mScreenWidth;
        // Taking the smaller side makes the result the same in portrait and landscape. E.g.
        // 1080x1920 and 1920x1080 both give 1080 px, which at density 2.625 is 411 dp after
        // truncation.
        if (pt.x > pt.y) {
            mScreenWidth = pt.y;
        } else {
            mScreenWidth = pt.x;
        }

        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        if (!isDp) {
            return mScreenWidth;
        } else {
            return (int) (mScreenWidth / dm.density);// (dp)
        }
    }

    // 返回值匹配的最后一个key，没有则返回null
    public static String getKey(HashMap<String, String> map, String value) {
        String key = null;
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String k = it.next();
            // Every entry is scanned and a later match overwrites an earlier one, so when several
            // keys match, the winner depends on HashMap iteration order. A null value stored in
            // the map throws NullPointerException here.
            if (map.get(k).equals(value)) {
                key = k;
            }
        }
        return key;
    }

    /**
     * Collects every key whose value equals value, in HashMap iteration order. Returns an empty
     * list when nothing matches, never null.
     */
    public static List<String> getKeyList(HashMap<String, String> map, String value) {
        List<String> KeyList = new ArrayList<String>();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String k = it.next();
            if (map.get(k).equals(value)) {
                KeyList.add(k);
            }
        }
        return KeyList;
    }

    /**
     * Compares each entry's key, not its value, with stringValue and returns that entry's value,
     * so this is a lookup by key. An empty string comes back when no key matches.
     */
    public static String FromValueGetKey(Map<String, String> map, String stringValue) {
        String stringKey = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey().equals(stringValue)) {
                stringKey = entry.getValue();
            }
        }
        return stringKey;
    }

    /**
     * XORs each source byte with a key byte, cycling through the key. The index is advanced before
     * use, so byte i takes key[(i + 1) % key.length]; with a 3-byte key, bytes 0, 1, 2 and 3 use
     * key[1], key[2], key[0] and key[1]. Applying it twice with the same key restores the
     * original, so one call both encodes and decodes. The output has the source's length, and the
     * source array is not modified.
     */
    public static byte[] getEncryption(byte[] source, byte[] key) {
        byte[] bytIn = source;
        int intLenLockey = key.length;
        byte[] bytOut = new byte[bytIn.length]; // 输出数组
        /** 用密钥的字节依次与内容进行异或 */
        int intTemp = 0;
        for (int i = 0; i < bytIn.length; i++) {
            intTemp = intTemp + 1;
            if (intTemp == intLenLockey) {
                intTemp = 0;
            }
            bytOut[i] = (byte) (bytIn[i] ^ key[intTemp]);
        }
        return bytOut;
    }

    /**
     * 回到桌面
     */
    public static void goToDesktop(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Opens the home screen through the MAIN/HOME intent. This app's activities stay in the
        // background rather than being finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * 将Base64字符串转成Bitmap
     *
     * @param base64 Base64字符串
     */
    public static Bitmap stringtoBitmap(String base64) {
        Bitmap bitmap = null;
        // Any failure, such as input that is not valid Base64, is caught and logged, and null is
        // returned. Null also comes back when the bytes decode but are not an image BitmapFactory
        // can read.
        try {
            byte[] bitmapArray = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    /**
     * 获取包版本号
     */
    public static String packageCode(Context mContext) {
        PackageManager manager = mContext.getPackageManager();
        String version = "";
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            // Returns the manifest versionName, not the numeric version code. An empty string
            // comes back if the package lookup fails.
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    /**
     * 摄像头是否可用
     */
    public static boolean isCameraCanUse() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            // Probes the default camera by opening it and writing its own parameters back. Any
            // exception marks it unusable, including the one that follows the null Camera.open
            // returns on a device without a back camera. A camera that did open is released
            // afterwards, so other code can open it.
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }

        if (mCamera != null) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
                return canUse;
            }
        }
        return canUse;
    }

    /**
     * 二维码解密
     *
     * @param encodeKey 加密串
     */
    public static String qrContentDecrypt(String encodeKey) {
        try {
            byte[] base64Data = Base64.decode(encodeKey, Base64.NO_WRAP);
            // Reverses the QR encoding in three steps: NO_WRAP Base64 decode, the XOR of
            // getEncryption with a fixed built-in key, then bytes to text in the platform default
            // charset. Returns null on any failure, e.g. input that is not valid Base64.
            byte[] decrypted = AndroidUtils.getEncryption(base64Data, "MSSPoper@2018".getBytes());
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 展示脱敏手机号
     *
     * @param phone 明文手机号
     */
    public static String encryptMobile(String phone) {
        String maskedMobile = "";
        if (!TextUtils.isEmpty(phone)) {
            // Keeps the first three characters and those at indices 7 to 10, masking indices 3 to
            // 6; e.g. 13800001234 becomes 138****1234. Input must have at least 11 characters or
            // substring throws, and anything past the eleventh is dropped. Null or empty input
            // gives an empty string.
            maskedMobile = phone.substring(0, 3) + "****" + phone.substring(7, 11);
        }
        return maskedMobile;
    }

    /**
     * 密码格式6-12数字、字母
     * ^[a-zA-Z0-9]{6,12}$
     */
    public static boolean isPasswordForm(String loginPassword) {
        if (TextUtils.isEmpty(loginPassword)) {
            return false;
        }
        // Accepts only 6 to 12 ASCII letters or digits in any mix. E.g. abc123 passes, abc12 is
        // too short, and abc_123 fails on the underscore.
        String regex = "^[a-zA-Z0-9]{6,12}$";
        return loginPassword.matches(regex);
    }
    /**
     * 复杂密码：组合密码
     * ^(?![a-zA-Z]+$)(?![A-Z0-9]+$)(?![A-Z\W_]+$)(?![a-z0-9]+$)(?![a-z\W_]+$)(?![0-9\W_]+$)[a-zA-Z0-9\W_]{6,12}$
     */
    public static boolean isComplexPassword(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        // Each lookahead rejects a string built only from one pair of character groups. A password
        // must therefore mix at least three of uppercase, lowercase, digits and other symbols
        // (underscore or any non-word character, including spaces and non-ASCII) within 6 to 12
        // characters. E.g. Abc123 passes, while abc123 fails as lowercase plus digits only.
        String rex = "^(?![a-zA-Z]+$)(?![A-Z\\d]+$)(?![A-Z_\\W]+$)(?![a-z\\d]+$)(?![a-z_\\W]+$)(?![\\d_\\W]+$)[a-zA-Z\\d_\\W]{6,12}$";//密码由6—12个数字和字符组成
        return str.matches(rex);
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard attached to the view's window. Nothing happens if the input
        // method service is unavailable.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * 显示键盘
     */
    public static void showKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requests the keyboard for the view with SHOW_FORCED, so implicit hide requests do not
        // dismiss it.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

}
