/*
 * Sends JSON or file bodies by POST to the configured server, with ApiClient doing the transport
 * and ResponseListener receiving the result. It also offers a synchronous connectivity check.
 */
package cn.org.bjca.signet.component.core.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.org.bjca.signet.component.core.callback.ResponseListener;
import cn.org.bjca.signet.coss.impl.utils.ApiClient;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 向服务地址 (SERV_URL, 以 MSSPServer/ 结尾) + 相对路径发送 POST 请求, 在主线程回调
 */
public class HttpClient {

    public interface NetworkCallBack {
        void onResult(boolean hasNetwork);
    }

    public static void checkNetworkAvailable(Activity activity, NetworkCallBack callBack) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        // The callback runs on the calling thread before this method returns. A missing
        // ConnectivityManager counts as no network.
        callBack.onResult(networkInfo != null && networkInfo.isConnected());
    }

    /**
     * 请求体为 request 的 JSON
     */
    public static <T> void sendRequest(Activity activity, String relativePath, Object request, Class<T> respClass,
                                       ResponseListener<T> listener) {
        post(activity, relativePath, RequestBody.create(JsonUtil2.toJson(request), ApiClient.JSON), respClass, listener);
    }

    /**
     * 请求体为文件内容
     */
    public static <T> void uploadFile(Activity activity, String relativePath, String localFilePath, Class<T> respClass,
                                      ResponseListener<T> listener) {
        // The file is read when the request body is written, so it must still exist until the
        // request is sent.
        post(activity, relativePath, RequestBody.create(new File(localFilePath), MediaType.get("application/octet-stream")),
                respClass, listener);
    }

    private static <T> void post(Activity activity, String relativePath, RequestBody body, Class<T> respClass,
                                 ResponseListener<T> listener) {
        // relativePath is appended to SERV_URL as is. Since SERV_URL ends in MSSPServer/, a path
        // that starts with '/' produces a double slash.
        ApiClient.post(PrefUtil.getValue(activity, "SERV_URL") + relativePath, body, respClass, listener);
    }
}
