/*
 * Lazily created singleton whose open routes to the notice page through NativeRouter; construction
 * runs its listener setup.
 */
package cn.org.bjca.signet.unify.app.flutter;

import com.idlefish.flutterboost.ListenerRemover;

/**
 * description ：h5-拒绝继续授权通知页面
 */
public class AuthNoticePage {
    private static AuthNoticePage instance = null;

    /**
     * Creates the instance on first call; later calls return that same object.
     */
    public static AuthNoticePage getInstance() {
        if (instance == null) {
            instance = new AuthNoticePage();
        }
        return instance;
    }

    public void open() {
        NativeRouter.open(NativeRouter.AUTH_NOTICE_PAGE);
    }

    //h5授权页事件
    private ListenerRemover authNoticePageRemover;

    private AuthNoticePage(){
        addFlutterEventListener();
    }

    private void addFlutterEventListener() {
    }


}
