// Stand-in for the FaceID live-check module (a closed module that SignetCoreApiActivity loads by
// reflection). It runs the app's own live-check plugin over the face-action engine stand-in and
// answers its codes; there is no liveness server to hand the face to.
package cn.org.bjca.faceidlivecheck;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.org.bjca.livecheckplugin.LivePluginInstance;
import cn.org.bjca.livecheckplugin.LiveResultCallBack;

import org.json.JSONObject;

public class LiveCheckApi {

    /**
     * The handler gets one message whose obj is the LiveCheckResult. context must be an Activity.
     */
    private void startLiveCheckInvoke(Context context, String requestNo, final Handler handler) {
        if (TextUtils.isEmpty(requestNo)) {
            handler.obtainMessage(0, new LiveCheckResult("3", "活体检测流水号为空")).sendToTarget();
            return;
        }
        LivePluginInstance.getInstance().startLiveCheck((Activity) context, 1, new LiveResultCallBack() {
            @Override
            public void onLiveResult(JSONObject result) {
                String code = result.optString("errCode");
                String errCode = "0".equals(code) ? "0" : "-2".equals(code) ? "2" : "4";
                handler.obtainMessage(0, new LiveCheckResult(errCode, result.optString("errMsg"))).sendToTarget();
            }
        });
    }
}
