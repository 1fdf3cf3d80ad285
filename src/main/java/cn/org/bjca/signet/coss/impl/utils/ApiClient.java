/*
 * Sends JSON POST requests with OkHttp and delivers each result to an ApiCallback on the main
 * thread. sendRequest serializes the request object with Gson and appends the path to
 * CossApiCore's base URL; post does the transfer, the status check and the parse. Transport
 * errors, non-2xx statuses and unparsable bodies all go to onFailure, each with its own code.
 */
package cn.org.bjca.signet.coss.impl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.coss.impl.CossApiCore;
import cn.org.bjca.signet.coss.impl.callback.ApiCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 以 JSON 向协同签名服务 (CossApiCore 的服务地址 + path) 发送 POST 请求, 在主线程回调 (Signet 核心的 HttpClient 也经 post 发送)
 */
public class ApiClient {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * A single client serves every request, so all calls share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static <T> void sendRequest(Context context, String path, Object request, Class<T> respClass,
                                       ApiCallback<T> callback) {
        post(CossApiCore.getInstance().getBaseUrl() + path, RequestBody.create(JsonUtil2.toJson(request), JSON),
                respClass, callback);
    }

    /**
     * 以 body 向 url 发送 POST 请求, 应答按 respClass 解析; 网络错误、非 2xx 与解析失败经 onFailure 回调
     */
    public static <T> void post(String url, RequestBody body, final Class<T> respClass, final ApiCallback<T> callback) {
        // OkHttp runs the callback below on its own worker thread; this handler moves every result
        // onto the main looper so callers may update views directly.
        final Handler handler = new Handler(Looper.getMainLooper());
        Request httpRequest = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> callback.onFailure("0x14000001", "网络不可用，请检查网络设置"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status check, and string() also closes the
                // response, so every path releases the connection.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    // A non-2xx reply reports its HTTP status as the code, e.g. 404 becomes "404",
                    // with the reason phrase as the message.
                    handler.post(() -> callback.onFailure(String.valueOf(response.code()), response.message()));
                    return;
                }
                // JsonUtil2 returns null both for malformed text and for an empty body, so either
                // case takes the parse-failure branch below.
                T result = JsonUtil2.fromJson(body, respClass);
                if (result == null) {
                    handler.post(() -> callback.onFailure("0x12200000", "服务端返回数据异常"));
                } else {
                    handler.post(() -> callback.onSuccess(result));
                }
            }
        });
    }
}
