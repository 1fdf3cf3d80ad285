/*
 * Receives the result of a live check as a JSON object with errCode, errMsg and hackFaceInfo, as
 * built by LivePluginInstance.answer.
 */
package cn.org.bjca.livecheckplugin;

import org.json.JSONObject;

/**
 * Told once, on the main thread, how the live check ended: errCode "0" with the face picture in
 * hackFaceInfo (Base64 JPEG), "-2" when the user cancelled, "-1" on failure; errMsg says why.
 */
public interface LiveResultCallBack {
    void onLiveResult(JSONObject result);
}
