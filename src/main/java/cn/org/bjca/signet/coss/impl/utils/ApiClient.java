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
 * 以 JSON 向协同签名服务 (CossApiCore 的服务地址 + path) 发送 POST 请求, 在主线程回调
 */
public class ApiClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    public static <T> void sendRequest(Context context, String path, Object request, final Class<T> respClass,
                                       final ApiCallback<T> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Request httpRequest = new Request.Builder()
                .url(CossApiCore.getInstance().getBaseUrl() + path)
                .post(RequestBody.create(JsonUtil2.toJson(request), JSON))
                .build();
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.post(() -> callback.onFailure("0x14000001", "网络不可用，请检查网络设置"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    handler.post(() -> callback.onFailure(String.valueOf(response.code()), response.message()));
                    return;
                }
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
