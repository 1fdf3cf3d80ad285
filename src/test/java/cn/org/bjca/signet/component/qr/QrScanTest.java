/*
 * Runs the QR scanning component end to end under Robolectric. Each test calls
 * SignetQrApi.useQrFunc from a throwaway caller activity, then builds the
 * RequestPermissionActivity and QRScanActivity it starts through their real lifecycles. It feeds
 * them camera frames, gallery picks, clicks, key presses or permission answers. Every result the
 * component hands back reaches the shared Callback, which flattens it into a "code|message|text"
 * string in results. The tests then check that list's exact contents and whether the screens
 * finish. picture builds the QR images used both as camera frames and as saved gallery files.
 */
package cn.org.bjca.signet.component.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.org.bjca.signet.component.qr.activity.QRScanActivity;
import cn.org.bjca.signet.component.qr.activity.RequestPermissionActivity;
import cn.org.bjca.signet.component.qr.activity.SignetQrApi;
import cn.org.bjca.signet.component.qr.bean.QrResultBean;
import cn.org.bjca.signet.component.qr.callback.QrBaseCallBack;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.JavaCameraView;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServerRule;

/**
 * The QR jobs, each started with SignetQrApi.useQrFunc and run through the real screens. The QR
 * component needs nothing of the app's Application, so a plain one runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QrScanTest {

    /**
     * The Robolectric application: camera permission granted or denied on its shadow decides which
     * path the permission screen takes, its cache dir holds the picked picture, and it gives the
     * Vibrator checked after a scan.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only by Callback.onQrResult, one entry per result; each test gets a fresh instance,
     * so an exact size or toString check also catches a result given twice.
     */
    private final List<String> results = new ArrayList<>();

    /** A white w x h picture with a QR code of text in its middle, or none when text is null. */
    public static Bitmap picture(String text, int w, int h) throws Exception {
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (text != null) {
            // The code is square, so its side is the shorter edge: for 320x240 that is 240, placed
            // at x offset (320 - 240) / 2 = 40 and y offset 0; for 300x400 it is 300 at y offset
            // 50.
            int size = Math.min(w, h);
            // QRCodeWriter scales the code to the requested width and height, so m is size x size
            // and the loop below reads no cell outside it.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    picture.setPixel((w - size) / 2 + x, (h - size) / 2 + y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        return picture;
    }

    private static void idle() {
        // Runs everything queued on the main looper, so work the screens post to the main thread
        // has run before a test asserts on results or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls useQrFunc from a caller screen and opens the permission screen it starts. */
    private RequestPermissionActivity useQrFunc(String tips) {
        // setup takes the caller through create, start and resume, so it is a live activity whose
        // shadow records the intent useQrFunc starts.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Null tips picks the one-argument constructor, and the scanner then shows
        // R.string.bjca_qr_scan_tips; empty or real tips go through the two-argument one.
        SignetQrApi.useQrFunc(tips == null ? new Callback(caller) : new Callback(caller, tips));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
    }

    /** With the camera permission granted: the scanner, once its detector is ready. */
    private QRScanActivity openScanner(String tips) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RequestPermissionActivity permission = useQrFunc(tips);
        // With the permission already held, the permission screen starts the scanner and finishes
        // at once without asking.
        assertTrue(permission.isFinishing());
        Intent intent = shadowOf(permission).getNextStartedActivity();
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, intent).setup().get();
        View title = scanner.findViewById(R.id.ll_qr_title);
        // Frames are only fed once the title bar shows, which this helper takes as the sign that
        // the detector is ready.
        StubServerRule.await(() -> title.getVisibility() == View.VISIBLE);
        return scanner;
    }

    /**
     * Inner rather than static so each result lands in this test's own results list.
     */
    private class Callback extends QrBaseCallBack {
        Callback(Activity caller) {
            super(caller);
        }

        Callback(Activity caller, String tips) {
            super(caller, tips);
        }

        @Override
        public void onQrResult(QrResultBean result) {
            // On failures the tests expect an empty third field, so getQrCode gives an empty
            // string there; a null would print as "null" and break those comparisons.
            results.add(result.getErrCode() + "|" + result.getErrMsg() + "|" + result.getQrCode());
        }
    }

    @Test
    public void cameraFrameWithQrCodeGivesItsTextOnceBeepsAndCloses() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 100 ms duration with no preparation delay, so the beep
        // player can start without waiting; the create listener collects each player's shadow for
        // the state check.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        QRScanActivity scanner = openScanner("扫描签名二维码");
        assertEquals("扫描签名二维码", ((TextView) scanner.findViewById(R.id.scan_tips)).getText().toString());

        JavaCameraView camera = scanner.findViewById(R.id.javacameraview_surface_view);
        // The same code is delivered twice; the size check below proves the second detection
        // produces no second result.
        assertTrue(camera.deliverFrame(picture("signJobId=42", 320, 240)));
        assertTrue(camera.deliverFrame(picture("signJobId=42", 320, 240)));
        idle();

        assertEquals(1, results.size());
        assertEquals("0x00000000|成功|signJobId=42", results.get(0));
        assertTrue(scanner.isFinishing());
        // After delivering its one result the scanner leaves its static callBack null.
        assertNull(QRScanActivity.callBack);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // The Vibrator shadow records the last vibration length, 200 ms after the successful scan.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void frameWithoutQrCodeIsShownAndScanningGoesOn() throws Exception {
        QRScanActivity scanner = openScanner("");
        JavaCameraView camera = scanner.findViewById(R.id.javacameraview_surface_view);
        assertTrue(camera.deliverFrame(picture(null, 320, 240)));
        idle();

        assertTrue(results.isEmpty());
        assertFalse(scanner.isFinishing());
        // the frame goes back to the camera view, which shows what onCameraFrame returns
        Mat frame = new Mat();
        Utils.bitmapToMat(picture(null, 320, 240), frame);
        // The lambda supplies frame as the camera frame, and assertSame shows the scanner returns
        // that very Mat for display, not a copy, when no code is found.
        assertSame(frame, scanner.onCameraFrame(() -> frame));
    }

    /** Opens the gallery from the scanner and answers the pick with data. */
    private ShadowActivity.IntentForResult pickFromGallery(QRScanActivity scanner, int resultCode, Intent data) {
        scanner.findViewById(R.id.bjca_qr_gallery).performClick();
        // The gallery button starts an activity for result; its shadow keeps the intent and
        // request code.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // Hands the answer back as if the gallery returned it, then idle lets the scanner decode
        // the picture and post its result.
        shadowOf(scanner).receiveResult(pick.intent, resultCode, data);
        idle();
        return pick;
    }

    private Intent pictureFile(String text) throws Exception {
        // Same file name every time; each call overwrites it with the new picture.
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the code's modules survive the round trip through
            // the file exactly.
            picture(text, 300, 400).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri as the picked item's data, which the scanner reads back as a bitmap.
        return new Intent().setData(Uri.fromFile(file));
    }

    @Test
    public void galleryPictureWithQrCodeGivesItsText() throws Exception {
        QRScanActivity scanner = openScanner(null);
        assertEquals(app.getString(R.string.bjca_qr_scan_tips), ((TextView) scanner.findViewById(R.id.scan_tips)).getText().toString());

        ShadowActivity.IntentForResult pick = pickFromGallery(scanner, Activity.RESULT_OK, pictureFile("https://sign.example/qr?longSignData=abc"));

        // 512 is the request code the scanner uses for its gallery pick.
        assertEquals(512, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("[0x00000000|成功|https://sign.example/qr?longSignData=abc]", results.toString());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerMadeAgainWhileInTheGalleryReadsThePickedPicture() throws Exception {
        QRScanActivity scanner = openScanner("");
        scanner.findViewById(R.id.bjca_qr_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        // the system makes the screen again and hands it the pick before it resumes
        QRScanActivity again = Robolectric.buildActivity(QRScanActivity.class, scanner.getIntent()).create().start().get();
        // The pick is handed to the new instance, not the one that asked for it, and still
        // produces the result.
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, pictureFile("signJobId=7"));
        idle();
        assertEquals("[0x00000000|成功|signJobId=7]", results.toString());
    }

    @Test
    public void galleryPictureWithoutQrCodeFails() throws Exception {
        pickFromGallery(openScanner(""), Activity.RESULT_OK, pictureFile(null));
        // A picture without a code yields this failure code and message with an empty text field.
        assertEquals("[0x12200003|图片识别失败|]", results.toString());
    }

    @Test
    public void noGalleryPictureIsACancel() throws Exception {
        pickFromGallery(openScanner(""), Activity.RESULT_CANCELED, null);
        // A cancelled pick with no data yields the same cancel result as the cancel button and
        // back key.
        assertEquals("[0x11000001|用户取消操作|]", results.toString());
    }

    @Test
    public void galleryIsRefusedWithoutCallBack() throws Exception {
        QRScanActivity scanner = openScanner("");
        // With no callback left, the gallery button shows this toast instead of starting a pick.
        QRScanActivity.callBack = null;
        scanner.findViewById(R.id.bjca_qr_gallery).performClick();
        assertEquals("程序异常，请退出重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }

    @Test
    public void cancelButtonAndBackKeyCancel() throws Exception {
        QRScanActivity byButton = openScanner("");
        byButton.findViewById(R.id.bjca_qr_cancel).performClick();
        idle();
        QRScanActivity byKey = openScanner("");
        // Only the down event is sent; it alone is enough to cancel.
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        // Both paths yield the same cancel result, in the order they ran.
        assertEquals("[0x11000001|用户取消操作|, 0x11000001|用户取消操作|]", results.toString());
        assertTrue(byButton.isFinishing());
        assertTrue(byKey.isFinishing());
    }

    @Test
    public void cameraPermissionDeniedGivesCodeAndNoScanner() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RequestPermissionActivity permission = useQrFunc("");
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // The permission screen asks with request code 1; the answer below must use the same code.
        assertEquals(1, request.requestCode);

        // Answers the request the way the system would, with the camera permission refused.
        permission.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("[0x12200001|未开启相机权限|]", results.toString());
        assertTrue(permission.isFinishing());
        // The only started intent is the system's own permission request; the following null shows
        // no scanner follows a denial.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permission).getNextStartedActivity().getAction());
        assertNull(shadowOf(permission).getNextStartedActivity());
    }

    @Test
    public void cameraPermissionGrantedOnRequestOpensScannerWithTips() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        RequestPermissionActivity permission = useQrFunc("请扫码");
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();

        // Granting on request leads to the scanner, which receives the tips as the "tips" extra,
        // and no result is given yet.
        permission.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent intent = shadowOf(permission).getNextStartedActivity();
        assertEquals(QRScanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("请扫码", intent.getStringExtra("tips"));
        assertTrue(results.isEmpty());
    }
}
