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
import android.widget.ImageButton;

import cn.org.bjca.anysign.core.UI.BJCAAnySignCmd526TouchViewForApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SignetSealApi as SignetCoreApiActivity.startSealHandwrite reaches it: by reflection, answering a Handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignetSealApiTest {

    private final List<Integer> whats = new ArrayList<>();
    private final List<Object> objs = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
            objs.add(msg.obj);
        }
    };

    private SignetSealActivity open(String method) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Object api = Class.forName("cn.org.bjca.signet.component.seal.activity.SignetSealApi").newInstance();
        if (method.equals("useSealFuncInvoke")) {
            Method m = api.getClass().getDeclaredMethod(method, Context.class, String.class, Handler.class);
            m.setAccessible(true);
            m.invoke(api, caller, null, handler);
        } else {
            Method m = api.getClass().getDeclaredMethod(method, Context.class, Handler.class);
            m.setAccessible(true);
            m.invoke(api, caller, handler);
        }
        return Robolectric.buildActivity(SignetSealActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private Bitmap answeredImage(SignetSealActivity seal) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seal.isFinishing());
        assertEquals(List.of(1), whats);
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
    public void pictureHandwritingAnswersTheJoinedWords() throws Exception {
        SignetSealActivity seal = open("useSealPictureFuncInvoke");
        List<BJCAAnySignCmd526TouchViewForApi> pads = writeWords(seal);
        Bitmap image = answeredImage(seal);
        assertEquals(pads.get(0).getHeight(), image.getHeight());
        assertTrue(image.getWidth() > pads.get(0).getWidth() && image.getWidth() < 2 * pads.get(0).getWidth());
    }

    @Test
    public void cancelAnswersTheCancelCodeOnce() throws Exception {
        SignetSealActivity seal = open("useSealFuncInvoke");
        tap(find(seal.getWindow().getDecorView(), ImageButton.class).get(2));
        seal.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seal.isFinishing());
        assertEquals(List.of(-2), whats);
    }
}
