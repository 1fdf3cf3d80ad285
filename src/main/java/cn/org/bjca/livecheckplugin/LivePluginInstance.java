/*
 * Holds one pending result callback and starts the live check screen. The screen reports back
 * through answer, which clears the callback before calling it, so each start delivers at most one
 * result. A new startLiveCheck replaces any callback that has not been answered yet.
 */
package cn.org.bjca.livecheckplugin;

import android.app.Activity;
import android.content.Intent;

import cn.org.bjca.livecheckplugin.ui.LiveCheckActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the live (face action) check. One check runs at a time.
 */
public class LivePluginInstance {

    /**
     * An eagerly created single instance shared by the caller and LiveCheckActivity.
     */
    private static final LivePluginInstance instance = new LivePluginInstance();

    private LiveResultCallBack callBack;

    public static LivePluginInstance getInstance() {
        return instance;
    }

    /**
     * Opens the camera screen, which asks for actionCount face actions picked at random.
     */
    public void startLiveCheck(Activity activity, int actionCount, LiveResultCallBack callBack) {
        this.callBack = callBack;
        Intent intent = new Intent(activity, LiveCheckActivity.class);
        intent.putExtra(LiveCheckActivity.EXTRA_ACTION_COUNT, actionCount);
        activity.startActivity(intent);
    }

    /**
     * Hands the check's end to the caller, once.
     */
    public void answer(String errCode, String errMsg, String hackFaceInfo) {
        // The field is cleared before the call, so any later answer finds null and returns without
        // calling back.
        LiveResultCallBack current = callBack;
        callBack = null;
        if (current == null) {
            return;
        }
        JSONObject result = new JSONObject();
        // If a put fails, the object is still delivered with whatever fields were set.
        try {
            result.put("errCode", errCode);
            result.put("errMsg", errMsg);
            result.put("hackFaceInfo", hackFaceInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        current.onLiveResult(result);
    }
}
