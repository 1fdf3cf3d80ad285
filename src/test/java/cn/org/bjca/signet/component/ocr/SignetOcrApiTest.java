/*
 * Runs the OCR component end to end under Robolectric, using the CardCamera shadows. Each test
 * installs a back camera at orientation 90 and a front camera at 270, grants the camera permission
 * and starts the flows from a blank host activity. Public entry points report through recorder
 * into results, and methods reached by reflection report through handler into messages. After a
 * flow starts, openScreen builds the camera activity from the intent the host launched. scan feeds
 * one NV21 preview frame, and shoot loads a JPEG and presses the shutter. Both draw the card where
 * the screen's finder is and idle the main looper, so results are delivered before the assertions.
 */
package cn.org.bjca.signet.component.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evrozo.android.activity.CameraActivity;
import com.evrozo.android.cameraview.CameraView;
import com.evrozo.android.cameraview.Size;
import com.idcard.TengineID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.org.bjca.signet.component.ocr.activity.R;
import cn.org.bjca.signet.component.ocr.activity.SignetOcrApi;
import cn.org.bjca.signet.component.ocr.activity.SimpleCustomUIIDCardActivity;
import cn.org.bjca.signet.component.ocr.callback.OcrBaseCallBack;
import cn.org.bjca.signet.component.ocr.callback.OcrCallBack;
import cn.org.bjca.signet.component.ocr.consts.IDCardSide;
import cn.org.bjca.signet.component.ocr.consts.PicAnalysisMode;
import cn.org.bjca.signet.component.ocr.params.OcrResultParams;
import ocr.engine.core.IdCardScanConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three CardCamera shadows stand in for the device camera, the JPEG encoder and matrix bitmap
 * rotation in every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {CardCamera.ShadowCardCamera.class, CardCamera.ShadowJpegYuvImage.class,
                CardCamera.ShadowTurningBitmap.class})
public class SignetOcrApiTest {

    private Activity host;
    // Each reported map is copied on arrival, so the assertions see the values as delivered.
    private final List<Map<String, String>> results = new ArrayList<Map<String, String>>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a message once handleMessage returns, so a copy is kept.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 matches the turn CardCamera.sensor applies. Camera 1 is the front camera
        // that the turn button opens.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Granted up front so the camera screen can open the camera without asking.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OcrBaseCallBack recorder() {
        return new OcrBaseCallBack(host) {
            @Override
            public void onOcrResult(Map<String, String> result) {
                results.add(new HashMap<String, String>(result));
            }
        };
    }

    private SimpleCustomUIIDCardActivity openScreen() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The host must have launched the camera screen, and building it from that same intent
        // passes along the extras the flow set.
        assertEquals(SimpleCustomUIIDCardActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleCustomUIIDCardActivity.class, intent).setup().get();
    }

    /** One preview frame with the card in the finder, moved down by shiftY pixels. */
    private void scan(SimpleCustomUIIDCardActivity screen, String text, int shiftY) {
        CameraView cameraView = screen.findViewById(R.id.camera_view);
        // Preview and picture sizes are in sensor orientation, so the upright picture is drawn
        // height by width and then turned back to width by height.
        Size size = cameraView.getPreviewSize();
        // The finder rectangle serves as the card's position in the upright frame. A nonzero
        // shiftY moves the card off it.
        Rect card = cameraView.computeFrameRect(false).getFrameRect();
        card.offset(0, shiftY);
        int[] upright = CardCamera.picture(size.getHeight(), size.getWidth(), card, text, true);
        byte[] nv21 = CardCamera.nv21(CardCamera.sensor(upright, size.getHeight(), size.getWidth()),
                size.getWidth(), size.getHeight());
        // Delivers the frame to the opened camera's preview callback. Idling then runs whatever
        // the screen posts to the main looper.
        shadowOf(CardCamera.ShadowCardCamera.opened).invokePreviewCallback(nv21);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the card in the finder and presses the shutter. */
    private void shoot(SimpleCustomUIIDCardActivity screen, String text, boolean colour) {
        CameraView cameraView = screen.findViewById(R.id.camera_view);
        Size size = cameraView.getPictureSize();
        Rect card = cameraView.computeFrameRect(true).getFrameRect();
        int[] upright = CardCamera.picture(size.getHeight(), size.getWidth(), card, text, colour);
        // Must be set before the click, because the shadow's takePicture reads it synchronously.
        CardCamera.ShadowCardCamera.picture = CardCamera.jpeg(
                CardCamera.sensor(upright, size.getHeight(), size.getWidth()), size.getWidth(), size.getHeight());
        screen.findViewById(R.id.shutter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap assertImage(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(image);
        return image;
    }

    /** The head image is the card's photo, so the picture was turned upright: its middle has the photo's colour. */
    private static void assertHead(String base64) {
        Bitmap head = assertImage(base64);
        int middle = head.getPixel(head.getWidth() / 2, head.getHeight() / 2);
        // JPEG compression shifts colours, so each channel is allowed to differ by up to 16.
        assertEquals(Color.red(CardCamera.PHOTO), Color.red(middle), 16);
        assertEquals(Color.green(CardCamera.PHOTO), Color.green(middle), 16);
        assertEquals(Color.blue(CardCamera.PHOTO), Color.blue(middle), 16);
    }

    private OcrResultParams decode(Context context, String text) {
        // A one-element array lets the anonymous callback hand its result out. This relies on
        // decodeByBitmap calling back before it returns.
        final OcrResultParams[] out = new OcrResultParams[1];
        // A 600x400 picture with a 480x300 card at (60,50), which is the worked placement in
        // CardCamera.picture.
        byte[] data = CardCamera.jpeg(CardCamera.picture(600, 400, new Rect(60, 50, 540, 350), text, true), 600, 400);
        SignetOcrApi.decodeByBitmap(context, data, new OcrCallBack() {
            @Override
            public void onOcrResult(OcrResultParams result) {
                out[0] = result;
            }
        });
        return out[0];
    }

    @Test
    public void decodeByBitmapReadsEitherSideOfACardPicture() {
        OcrResultParams front = decode(host, CardCamera.FRONT);
        assertEquals("0x00000000", front.getErrCode());
        assertEquals(1, front.getIDCardType());
        assertEquals("张三", front.getUserName());
        assertEquals("11010519491231002X", front.getUserNum());

        OcrResultParams back = decode(host, CardCamera.BACK);
        assertEquals(2, back.getIDCardType());
        assertEquals("2015.01.01-2035.01.01", back.getUserIDCardPeriod());

        // Without text no QR code is drawn, and the call yields an error code instead of fields.
        assertEquals("0x00000800", decode(host, null).getErrCode());
    }

    @Test
    public void takeModeReadsBothSidesIntoOneMap() {
        SignetOcrApi.useOcrFunc(IDCardSide.BOTH_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        // the engine is an unlicensed copy: the trial report comes first, then the screen opens
        assertEquals("0x14200000", results.get(0).get("ERR_CODE"));
        SimpleCustomUIIDCardActivity screen = openScreen();

        // With BOTH_SIDE the screen stays open after the first side and closes once both are read.
        // The two sides are merged into the single map at index 1.
        shoot(screen, CardCamera.BACK, true);
        assertFalse(screen.isFinishing());
        shoot(screen, CardCamera.FRONT, true);

        assertTrue(screen.isFinishing());
        Map<String, String> result = results.get(1);
        assertEquals("0x00000000", result.get("ERR_CODE"));
        assertEquals("张三", result.get("USER_NAME"));
        assertEquals("11010519491231002X", result.get("USER_ID_CARD_NUMBER"));
        assertEquals("北京市公安局东城分局", result.get("USER_ID_CARD_ISSUE"));
        assertEquals("2015.01.01-2035.01.01", result.get("USER_ID_CARD_PERIOD"));
        assertImage(result.get("USER_ID_CARD_INFOSIDE_IMGBASE64"));
        assertImage(result.get("USER_ID_CARD_FLAGSIDE_IMGBASE64"));
        assertHead(result.get("USER_ID_CARD_HEAD_IMGBASE64"));
        // A colour card reads "0" here, and the grey card in the retake test reads "1".
        assertEquals("0", result.get("USER_IMAGE_PROPERTY"));
    }

    @Test
    public void scanModeReadsTheInfoSideFromPreviewFrames() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_SCAN, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();

        // With INFO_SIDE a frame of the other side is not accepted, so scanning continues.
        scan(screen, CardCamera.BACK, 0);
        assertFalse(screen.isFinishing());
        scan(screen, CardCamera.FRONT, 0);

        assertTrue(screen.isFinishing());
        Map<String, String> result = results.get(1);
        assertEquals("0x00000000", result.get("ERR_CODE"));
        assertEquals("11010519491231002X", result.get("USER_ID_CARD_NUMBER"));
        assertHead(result.get("USER_ID_CARD_HEAD_IMGBASE64"));
        // Only the side that was scanned appears, so the flag-side image is absent.
        assertNull(result.get("USER_ID_CARD_FLAGSIDE_IMGBASE64"));
    }

    @Test
    public void signetCoreActivationGetsMessagesFromUseOcrFuncInvoke() throws Exception {
        // as SignetCoreApiActivity.startOcr calls it
        Class<?> aClass = Class.forName("cn.org.bjca.signet.component.ocr.activity.SignetOcrApi");
        Object ocrObj = aClass.newInstance();
        Method useOcrFuncInvoke = ocrObj.getClass().getDeclaredMethod("useOcrFuncInvoke", Context.class, int.class,
                PicAnalysisMode.class, Handler.class);
        useOcrFuncInvoke.setAccessible(true);
        // Called reflectively with the host, the main-looper handler and take mode. Both sides are
        // then shot, front first.
        useOcrFuncInvoke.invoke(ocrObj, host, 3, PicAnalysisMode.MODE_TAKE, handler);

        SimpleCustomUIIDCardActivity screen = openScreen();
        shoot(screen, CardCamera.FRONT, true);
        shoot(screen, CardCamera.BACK, true);

        // The first message is the start-up report, with a what other than 1. The merged result
        // follows with what 1 and the map as obj.
        assertNotEquals(1, messages.get(0).what);
        assertEquals("0x14200000", ((Map<?, ?>) messages.get(0).obj).get("ERR_CODE"));
        assertEquals(1, messages.get(1).what);
        Map<?, ?> result = (Map<?, ?>) messages.get(1).obj;
        assertEquals("张三", result.get("USER_NAME"));
        assertEquals("2015.01.01-2035.01.01", result.get("USER_ID_CARD_PERIOD"));
    }

    @Test
    public void frameworkHostGetsJsonFromUseOcrFuncFrameWorkInvokeNew() throws Exception {
        Object ocrObj = Class.forName("cn.org.bjca.signet.component.ocr.activity.SignetOcrApi").newInstance();
        Method invokeNew = ocrObj.getClass().getDeclaredMethod("useOcrFuncFrameWorkInvokeNew", Context.class,
                int.class, int.class, Handler.class);
        invokeNew.setAccessible(true);
        invokeNew.invoke(ocrObj, host, 2, 1, handler);

        scan(openScreen(), CardCamera.BACK, 0);

        // This route delivers a JSONObject with camelCase keys and what 0. Only the fields of the
        // scanned back side are present.
        JSONObject json = (JSONObject) messages.get(1).obj;
        assertEquals(0, messages.get(1).what);
        assertEquals("0x00000000", json.getString("errCode"));
        assertEquals("2015.01.01-2035.01.01", json.getString("userIdCardPeriod"));
        assertImage(json.getString("userIdCardFlagSideImg"));
        assertFalse(json.has("userIDCardNumber"));
    }

    @Test
    public void cameraScreenSwitchesModeTurnsTheFlashAndCloses() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();
        CameraView cameraView = screen.findViewById(R.id.camera_view);
        View shutter = screen.findViewById(R.id.shutter);
        assertEquals(View.VISIBLE, shutter.getVisibility());

        // take to scan switches at once; scan to take waits for the frame being read
        screen.findViewById(R.id.capture_mode_change).performClick();
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        screen.findViewById(R.id.capture_mode_change).performClick();
        assertEquals(View.INVISIBLE, shutter.getVisibility());
        // A frame without a QR code is still a frame the screen reads, and finishing it completes
        // the switch back to take mode.
        scan(screen, null, 0);
        assertEquals(View.VISIBLE, shutter.getVisibility());

        screen.findViewById(R.id.capture_flashlight).performClick();
        assertEquals(CameraView.FLASH_TORCH, cameraView.getFlash());
        screen.findViewById(R.id.capture_flashlight).performClick();
        assertEquals(CameraView.FLASH_OFF, cameraView.getFlash());

        // Turning reopens the camera on the front-facing id 1 installed in setUp.
        screen.findViewById(R.id.turn).performClick();
        assertEquals(CameraView.FACING_FRONT, cameraView.getFacing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        screen.findViewById(R.id.capture_close).performClick();
        assertTrue(screen.isFinishing());
        // Closing reports the same error code that cancelling the keyboard does.
        assertEquals("0x11000001", results.get(1).get("ERR_CODE"));
    }
    @Test
    public void cameraViewFocusesWhereItIsTapped() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();
        CameraView cameraView = screen.findViewById(R.id.camera_view);

        // A down and up at the same point 10 ms apart is a tap, which requests autofocus there.
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 200, 0));
        ShadowCamera camera = shadowOf(CardCamera.ShadowCardCamera.opened);
        assertTrue(camera.hasRequestedAutoFocus());
        // A successful focus callback shows the shutter_effect view.
        camera.invokeAutoFocusCallback(true, CardCamera.ShadowCardCamera.opened);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.shutter_effect).getVisibility());
    }

    @Test
    public void scanSkipsFramesWhoseCardEdgesMissTheFinder() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_SCAN, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();

        // Moved 60 pixels down, the card's edges miss the finder, so the frame is skipped and only
        // the first report is in results.
        scan(screen, CardCamera.FRONT, 60);
        assertFalse(screen.isFinishing());
        assertEquals(1, results.size());
        scan(screen, CardCamera.FRONT, 0);
        assertEquals("0x00000000", results.get(1).get("ERR_CODE"));
    }

    @Test
    public void takeModeRetakesAnUnreadablePictureAndMarksACopy() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();

        // An unreadable shot shows the retake toast and leaves the screen open for another try.
        shoot(screen, null, true);
        assertFalse(screen.isFinishing());
        assertEquals("识别失败，请重新拍摄", ShadowToast.getTextOfLatestToast());
        shoot(screen, CardCamera.FRONT, false);

        assertEquals("0x00000000", results.get(1).get("ERR_CODE"));
        assertEquals("1", results.get(1).get("USER_IMAGE_PROPERTY"));
    }

    @Test
    public void cameraThatCannotReopenWhenTheScreenComesBackIsReported() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_SCAN, recorder());
        ActivityController<SimpleCustomUIIDCardActivity> screen = Robolectric.buildActivity(
                SimpleCustomUIIDCardActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // the camera is gone when the user comes back to the screen
        screen.pause();
        // Removing all camera info between pause and resume makes the reopen fail, and the screen
        // shows an alert.
        ShadowCamera.clearCameraInfo();
        screen.resume();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals("0x11000001", results.get(1).get("ERR_CODE"));
    }

    @Test
    public void pictureThatCannotBeDecodedLeavesNoRecycledResultImages() {
        SignetOcrApi.useOcrFunc(IDCardSide.BOTH_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        SimpleCustomUIIDCardActivity screen = openScreen();
        shoot(screen, CardCamera.FRONT, true);
        // the next picture comes without data
        CardCamera.ShadowCardCamera.picture = new byte[0];
        screen.findViewById(R.id.shutter).performClick();

        for (Bitmap image : new Bitmap[]{CameraActivity.takeBitmap, CameraActivity.smallBitmap}) {
            // The static bitmaps the screen keeps may be null after the failure, but must not be
            // recycled.
            assertTrue(image == null || !image.isRecycled());
        }
    }

    @Test
    public void cameraScreenWithoutAnEngineCloses() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_SCAN, recorder());
        Intent intent = shadowOf(host).getNextStartedActivity()
                .putExtra("a", new IdCardScanConfig(null, TengineID.TIDCARD2));
        SimpleCustomUIIDCardActivity screen = Robolectric.buildActivity(
                SimpleCustomUIIDCardActivity.class, intent).setup().get();

        assertEquals("引擎为空", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("0x11000001", results.get(1).get("ERR_CODE"));
    }

    private static MotionEvent pinch(float spread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        // Both pointers sit on y=400, the first at x=400 and the second at 400+spread, so the
        // finger distance equals spread.
        at[0].x = at[1].y = at[0].y = 400;
        at[1].x = 400 + spread;
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomStillWorksAfterTheScreenIsRecreated() {
        SignetOcrApi.useOcrFunc(IDCardSide.INFO_SIDE, PicAnalysisMode.MODE_TAKE, recorder());
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<SimpleCustomUIIDCardActivity> first = Robolectric.buildActivity(
                SimpleCustomUIIDCardActivity.class, intent).setup();
        ((CameraView) first.get().findViewById(R.id.camera_view)).setZoomEnabled(true);
        Bundle state = new Bundle();
        // The full teardown to destroy and the save into state mimic the system recreating the
        // screen.
        first.pause().stop().saveInstanceState(state).destroy();
        // the system holds the saved state as a parcel until the screen is made again
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        SimpleCustomUIIDCardActivity screen = Robolectric.buildActivity(SimpleCustomUIIDCardActivity.class, intent)
                .setup(parcel.readBundle(getClass().getClassLoader())).get();

        // a camera that zooms; spreading two fingers 400 px apart zooms in 5 levels
        Camera.Parameters parameters = CardCamera.ShadowCardCamera.opened.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        CameraView cameraView = screen.findViewById(R.id.camera_view);
        cameraView.dispatchTouchEvent(pinch(100));
        // The distance grows from 100 to 500.
        cameraView.dispatchTouchEvent(pinch(500));
        // The zoom is read back from the camera itself, so the pinch must have reached the
        // recreated view.
        assertEquals(5, CardCamera.ShadowCardCamera.opened.getParameters().getZoom());
    }

    @Test
    public void engineStartUpFailuresAreReportedAndOpenNoScreen() {
        // the trial of this unlicensed copy ran out: 31 days since the engine first started here
        RuntimeEnvironment.getApplication().getSharedPreferences("idcard_engine", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit();
        SignetOcrApi.useOcrFunc(IDCardSide.BOTH_SIDE, PicAnalysisMode.MODE_SCAN, recorder());

        assertEquals("0x14200000", results.get(0).get("ERR_CODE"));
        assertEquals("0x14200002", results.get(1).get("ERR_CODE"));
        assertEquals("OCR引擎时间过期", results.get(1).get("ERR_MSG"));
        // When the engine fails to start, no camera screen is launched.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("0x14200002", decode(host, CardCamera.FRONT).getErrCode());
        // A null context fails earlier, with its own code.
        assertEquals("0x14200001", decode(null, CardCamera.FRONT).getErrCode());
    }
}
