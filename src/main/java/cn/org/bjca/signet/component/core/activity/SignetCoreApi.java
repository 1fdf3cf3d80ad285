/*
 * Keeps the core component's app id and service URL in preferences, and gates the start of a core
 * call. checkAppIdAndServUrl fills a setting from signet_config.json in assets only when its
 * preference is empty, so values already stored, for example through setAppId or setSignetServUrl,
 * are kept. setShowPrivacyMode relies on that check to make APP_ID present before using it in its
 * own key. useCoreFunc reads and sets the shared CallStateFlags before handing control to the
 * callback.
 */
package cn.org.bjca.signet.component.core.activity;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import cn.org.bjca.signet.component.core.bean.params.CoreApiConfigBean;
import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;
import cn.org.bjca.signet.component.core.callback.SignetBaseCallBack;
import cn.org.bjca.signet.component.core.exception.SignetApiException;
import cn.org.bjca.signet.component.core.state.CallStateFlags;
import cn.org.bjca.signet.component.core.util.JsonUtil2;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public final class SignetCoreApi {

    /**
     * The config file is read when at least one preference is empty, and it must parse even if
     * only one value is missing. Only the empty key is then written, so a stored value is never
     * replaced. A missing or unreadable file becomes a SignetApiException.
     */
    private static void checkAppIdAndServUrl(Context context) throws SignetApiException {
        String mAppId = PrefUtil.getPref(context, "APP_ID");
        String mServUrl = PrefUtil.getPref(context, "SERV_URL");
        if (TextUtils.isEmpty(mAppId) || TextUtils.isEmpty(mServUrl)) {
            String appId, servUrl;
            try {
                //从assets读配置信息
                AssetManager assetManager = context.getAssets();
                BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open("signet_config.json")));
                String line;
                String json = "";
                // Lines are joined without any separator before the text is parsed as JSON.
                while ((line = bf.readLine()) != null) {
                    json += line;
                }
                bf.close();
                CoreApiConfigBean bean = JsonUtil2.fromJson(json, CoreApiConfigBean.class);
                appId = bean.getAppId().trim();
                servUrl = bean.getSignetServUrl().trim();
                // Example: "h/a" becomes "h/a/" and then "h/a/MSSPServer/". By contrast,
                // "h/MSSPServer/x" only gains the trailing slash, since it already contains the
                // segment.
                servUrl = servUrl.endsWith("/") ? servUrl : servUrl + "/";
                servUrl = servUrl.contains("MSSPServer/") ? servUrl : servUrl + "MSSPServer/";
            } catch (IOException e) {
                e.printStackTrace();
                throw new SignetApiException("assets目录下配置文件缺失");
            }
            if (TextUtils.isEmpty(mAppId))
                PrefUtil.putPref(context, "APP_ID", appId);
            if (TextUtils.isEmpty(mServUrl))
                PrefUtil.putPref(context, "SERV_URL", servUrl);
        }
    }

    /**
     * Stores the id untrimmed, unlike the config-file path. An empty or null id returns 0x12200001
     * and leaves the stored value untouched.
     */
    public static SignetBaseResult setAppId(Context mContext, String appId) {
        SignetBaseResult mResult = new SignetBaseResult();
        String errMsg;
        if (TextUtils.isEmpty(appId)) {
            mResult.setErrCode("0x12200001");
            errMsg = "参数异常 : 参数不能为空";
        } else {
            PrefUtil.putPref(mContext, "APP_ID", appId);
            mResult.setErrCode("0x00000000");
            errMsg = "成功";
        }
        mResult.setErrMsg(errMsg);
        return mResult;
    }

    public static void setShowPrivacyMode(Context context, int showPrivacyMode) {
        try {
            // This runs first so that APP_ID is filled before it becomes part of the key. If it
            // throws, the error is only printed and nothing is stored.
            checkAppIdAndServUrl(context);
            //刷新全局是否展示隐私条款的缓存值
            PrefUtil.putPref(context, "SHOW_PRIVACY_MODE_" + PrefUtil.getPref(context, "APP_ID"), String.valueOf(showPrivacyMode));
        } catch (SignetApiException e) {
            e.printStackTrace();
        }
    }

    public static SignetBaseResult setSignetServUrl(Context mContext, String servUrl) {
        SignetBaseResult mResult = new SignetBaseResult();
        String errMsg;
        if (TextUtils.isEmpty(servUrl)) {
            mResult.setErrCode("0x12200001");
            errMsg = "参数异常 : 参数不能为空";
            mResult.setErrMsg(errMsg);
            return mResult;
        } else {
            // The address must parse as a java.net.URL with a non-empty host. An unparsable string
            // and an empty host both return 0x12200001 with the format message and store nothing.
            // This check runs on the untrimmed input.
            try {
                String host = new URL(servUrl).getHost();
                if (TextUtils.isEmpty(host)) {
                    mResult.setErrCode("0x12200001");
                    errMsg = "参数异常 : 服务地址格式错误";
                    mResult.setErrMsg(errMsg);
                    return mResult;
                }
            } catch (MalformedURLException e) {
                mResult.setErrCode("0x12200001");
                errMsg = "参数异常 : 服务地址格式错误";
                mResult.setErrMsg(errMsg);
                return mResult;
            }
        }
        // Same normalization as in checkAppIdAndServUrl: trimmed, a trailing slash, then
        // MSSPServer/ at most once.
        servUrl = servUrl.trim();
        servUrl = servUrl.endsWith("/") ? servUrl : servUrl+"/";
        servUrl = servUrl.contains("MSSPServer/") ? servUrl.trim() : servUrl.trim() + "MSSPServer/";
        PrefUtil.putPref(mContext, "SERV_URL", servUrl);
        mResult.setErrCode("0x00000000");
        errMsg = "成功";
        mResult.setErrMsg(errMsg);
        return mResult;
    }

    public static void useCoreFunc(SignetBaseCallBack callBack) {
        // Nothing starts when the callback's constructor has already reported (resultReturned,
        // callFailed) or while the last call is open: both flags below are set here, and each
        // callback clears one of them (calling or operating) when its result arrives.
        if (!CallStateFlags.resultReturned && !CallStateFlags.callFailed
                && !(CallStateFlags.calling && CallStateFlags.operating)) {
            // Both flags are raised before jump, so anything reached from jump already sees this
            // call as open.
            CallStateFlags.calling = CallStateFlags.operating = true;
            callBack.jump();
        }
    }
}
