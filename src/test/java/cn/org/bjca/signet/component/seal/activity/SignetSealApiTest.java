/*
 * Tests SignetSealApi by creating it by class name and calling its private entry methods by
 * reflection with a caller activity and a Handler. It then builds the SignetSealActivity from the
 * intent the caller recorded. The handler, bound to the main looper, records each message's what
 * and obj, so the tests check the codes and payloads the seal screen sends back. Success gives
 * what 1 with a Base64 PNG; cancel gives -2. Touch helpers draw strokes, write words or tap the
 * screen's buttons.
 */
package cn.org.bjca.signet.component.seal.activity;

import static cn.org.bjca.anysign.android.api.core.Touch.find;
import static cn.org.bjca.anysign.android.api.core.Touch.signBoard;
import static cn.org.bjca.anysign.android.api.core.Touch.tap;
import static cn.org.bjca.anysign.android.api.core.Touch.writeWords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/** SignetSealApi as SignetCoreApiActivity.startSealHandwrite reaches it: by reflection, answering a Handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignetSealApiTest {

    private final List<Integer> whats = new ArrayList<>();
    private final List<Object> objs = new ArrayList<>();
    /**
     * Bound to the main looper, so messages are only recorded when a test idles that looper, as
     * answeredImage does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
            objs.add(msg.obj);
        }
    };

    /**
     * Kept so the landscape test can apply a configuration change to the same activity it opened.
     */
    private ActivityController<SignetSealActivity> controller;

    private SignetSealActivity open(String method) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // newInstance needs a reachable no-argument constructor on SignetSealApi.
        Object api = Class.forName("cn.org.bjca.signet.component.seal.activity.SignetSealApi").newInstance();
        // useSealFuncInvoke takes an extra String, passed as null; the other entries take only the
        // context and the handler.
        if (method.equals("useSealFuncInvoke")) {
            Method m = api.getClass().getDeclaredMethod(method, Context.class, String.class, Handler.class);
            m.setAccessible(true);
            m.invoke(api, caller, null, handler);
        } else {
            Method m = api.getClass().getDeclaredMethod(method, Context.class, Handler.class);
            m.setAccessible(true);
            m.invoke(api, caller, handler);
        }
        // The caller's shadow holds the intent the API started; setup takes the seal screen
        // through create, start and resume.
        controller = Robolectric.buildActivity(SignetSealActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        return controller.get();
    }

    private Bitmap answeredImage(SignetSealActivity seal) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seal.isFinishing());
        // Exactly one message, with what 1, must have arrived once the screen finishes.
        assertEquals(List.of(1), whats);
        // obj is the picture as a Base64 string without line breaks; decoding it and then the PNG
        // bytes gives the answered bitmap.
        byte[] png = Base64.decode((String) objs.get(0), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void handwritingAnswersTheImage() throws Exception {
        SignetSealActivity seal = open("useSealFuncInvoke");
        signBoard(seal);
        Bitmap image = answeredImage(seal);
        // The strokes' box, 40 to 160 each way, with a margin of 10.
        assertEquals(140, image.getWidth());
        assertEquals(140, image.getHeight());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void pictureHandwritingTurnedToLandscapeAnswersTheJoinedWords() throws Exception {
        SignetSealActivity seal = open("useSealPictureFuncInvoke");
        RuntimeEnvironment.setQualifiers("+land");
        // Applies the landscape qualifier through the same controller; the test keeps using seal
        // afterwards.
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = seal.getWindow().getDecorView();
        List<View> parts = new ArrayList<>(find(decor, TextView.class));
        parts.addAll(find(decor, BJCAAnySignCmd526TouchViewForApi.class));
        // The landscape layout must hold exactly six such views, TextViews and touch pads
        // together, each checked below.
        assertEquals(1 + 3 + 2, parts.size());
        for (View part : parts) {
            int[] at = new int[2];
            part.getLocationInWindow(at);
            // 360dp by 640dp at xxhdpi (3x) is 1080 by 1920 pixels, so turned to landscape the
            // window is 1920 wide and 1080 high, and every part must lie fully inside it.
            assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + part.getWidth() <= 1920 && at[1] + part.getHeight() <= 1080);
        }
        List<BJCAAnySignCmd526TouchViewForApi> pads = writeWords(seal);
        Bitmap image = answeredImage(seal);
        // The answered image is as high as one pad and wider than one pad but narrower than two.
        assertEquals(pads.get(0).getHeight(), image.getHeight());
        assertTrue(image.getWidth() > pads.get(0).getWidth() && image.getWidth() < 2 * pads.get(0).getWidth());
    }

    @Test
    public void cancelAnswersTheCancelCodeOnce() throws Exception {
        SignetSealActivity seal = open("useSealFuncInvoke");
        // The third ImageButton, index 2, is the one that cancels.
        tap(find(seal.getWindow().getDecorView(), ImageButton.class).get(2));
        // Finishing again after the cancel tap must not send a second message: after idling the
        // list holds a single -2.
        seal.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seal.isFinishing());
        assertEquals(List.of(-2), whats);
    }
}
