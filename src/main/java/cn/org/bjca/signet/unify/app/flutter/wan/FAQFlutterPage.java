/*
 * Handles events from the Flutter FAQ page on the native side. The shared instance registers its
 * FlutterBoost listener only when initFAQFlutter is called, and the remover field stops repeated
 * calls from adding another listener. Type 0 opens the PDF viewer activity with the "title"
 * argument as the PDF name, type 1 opens the about page with a fixed version string, and other
 * types are ignored.
 */
package cn.org.bjca.signet.unify.app.flutter.wan;

import android.content.Intent;
import android.os.Bundle;

import cn.org.bjca.signet.unify.app.activity.WebViewPDFActivity;
import cn.org.bjca.signet.unify.app.flutter.NativeRouter;

import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;

import java.util.HashMap;
import java.util.Map;

public class FAQFlutterPage {
    public static final int DELAY = 1000;
    private static FAQFlutterPage instance;
    private static long lastClickTime;

    /**
     * Inbound codes from the Flutter FAQ page; they must match the values Flutter sends in "type".
     */
    private final int eventTypeUserManual = 0;
    private final int eventTypeAbout = 1;

    private ListenerRemover FAQPageRemover;


    public static FAQFlutterPage getInstance() {
        if (instance == null) {
            instance = new FAQFlutterPage();
        }
        return instance;
    }

    private FAQFlutterPage() {

    }

    /**
     * Must run before any FAQ event can be handled. WanLoginFlutterPage's constructor calls it.
     */
    public void initFAQFlutter() {
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
        if (FAQPageRemover == null) {
            FAQPageRemover = FlutterBoost.instance().addEventListener(NativeRouter.kFlutterFAQPageEvent, new EventListener() {
                @Override
                public void onEvent(String name, Map arguments) {
                    int type = (Integer) arguments.get("type");
                    switch (type) {
                        case eventTypeUserManual:
                            Intent intent = new Intent(NativeRouter.getContext(), WebViewPDFActivity.class);
                            Bundle bundle = new Bundle();
                            // The viewer receives two extras, the isAssets flag and pdfName, and
                            // both are read from the bundle.
                            bundle.putBoolean("isAssets", true);
                            String title = (String) arguments.get("title");
                            bundle.putString("pdfName", title);
                            intent.putExtras(bundle);
                            NativeRouter.getContext().startActivity(intent);
                            break;
                        case eventTypeAbout:
                            Map<String, Object> args = new HashMap<>();
                            args.put("appVersion", "1.1.0");
                            NativeRouter.open(NativeRouter.ABOUT_PAGE, args);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Closes only the FAQ route. The listener and FAQPageRemover stay in place.
     */
    public void distroy() {
        NativeRouter.close(NativeRouter.FAQ_PAGE);
    }
}
