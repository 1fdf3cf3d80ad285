package cn.org.bjca.signet.component.core.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.component.core.callback.ResponseListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 向服务地址 (SERV_URL, 以 MSSPServer/ 结尾) + 相对路径发送 POST 请求, 在主线程回调
 */
public class HttpClient {

    public interface NetworkCallBack {
        void onResult(boolean hasNetwork);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    public static void checkNetworkAvailable(Activity activity, NetworkCallBack callBack) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        callBack.onResult(networkInfo != null && networkInfo.isConnected());
    }

    /**
     * 请求体为 request 的 JSON
     */
    public static <T> void sendRequest(Activity activity, String relativePath, Object request, Class<T> respClass,
                                       ResponseListener<T> listener) {
        post(activity, relativePath, RequestBody.create(JsonUtil2.toJson(request), JSON), respClass, listener);
    }

    /**
     * 请求体为文件内容
     */
    public static <T> void uploadFile(Activity activity, String relativePath, String localFilePath, Class<T> respClass,
                                      ResponseListener<T> listener) {
        post(activity, relativePath, RequestBody.create(new File(localFilePath), MediaType.get("application/octet-stream")),
                respClass, listener);
    }

    private static <T> void post(Activity activity, String relativePath, RequestBody body, final Class<T> respClass,
                                 final ResponseListener<T> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder()
                .url(PrefUtil.getValue(activity, "SERV_URL") + relativePath)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> listener.onFailure("0x14000001", "网络不可用，请检查网络设置"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    handler.post(() -> listener.onFailure(String.valueOf(response.code()), response.message()));
                    return;
                }
                T result = JsonUtil2.fromJson(text, respClass);
                if (result == null) {
                    handler.post(() -> listener.onFailure("0x12200000", "服务端返回数据异常"));
                } else {
                    handler.post(() -> listener.onSuccess(result));
                }
            }
        });
    }
}
