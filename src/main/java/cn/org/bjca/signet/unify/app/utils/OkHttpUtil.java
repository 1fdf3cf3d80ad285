/*
 * Sends JSON POST requests with OkHttp and delivers parsed results on the main thread.
 * postRequestAsync checks connectivity, builds the request and hands it to the thread pool, whose
 * task enqueues the call on the shared client. OkHttp's callbacks read the response and post
 * success or failure to the main-thread handler, so every network result reaches the caller there.
 * The client, the handler and the last-call field are static and shared by all requests.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.unify.app.callback.HttpResultCallBack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {

    /**
     * One client serves all requests, so its connection pool is reused. Connect, read and write
     * each wait at most 30 seconds.
     */
    private static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static Handler handler = new Handler(Looper.getMainLooper());

    private static Map<String,Call> callMap = new HashMap<>();
    /**
     * Overwritten by each execute call, so it holds only the most recently started request.
     */
    private static Call call;

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * 通过post异步请求
     *
     * @param url    请求的url地址
     * @param json  json文本的参数
     * @param clazz  返回数据的java类型
     * @param callBack   回调
     */
    public static <T> void postRequestAsync(Context context,String url, String json, final Class<T> clazz, HttpResultCallBack<T> callBack) {
        // With no active, connected network, the failure is reported at once on the calling thread
        // and no request is built.
        if (!isNetworkConnected(context)){
            callBack.onFailure("当前无网络，请检查网络设置");
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request.Builder builder = new Request.Builder().url(url).post(body);

        ThreadPoolUtils.getThreadPool().execute(()->execute(json,builder, clazz, callBack));

    }

    private static <T> void execute(final String params, Request.Builder builder, final Class<T> clazz, final HttpResultCallBack<T> callBack) {
        Request request = builder.build();
        // enqueue returns immediately and OkHttp runs the call on its own threads, so the pool
        // thread only starts it.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() ->{
                    callBack.onFailure("网络异常：" + e.getMessage());
                });

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                // The body is read here, on OkHttp's thread, as the main thread may not read from
                // the network; a response other than 200 is closed unread.
                String responseText;
                try {
                    responseText = code == 200 ? response.body().string() : null;
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(() -> callBack.onFailure("服务返回数据异常：" + e.getMessage()));
                    return;
                } finally {
                    response.close();
                }
                handler.post(() -> {
                    if (code == 200) {
                        // call here is the callback's parameter, the call this response belongs
                        // to, not the static field.
                        LoggerUtil.LogE("OkHttpUtil", "请求地址："+call.request().url().toString());
                        LoggerUtil.LogE("OkHttpUtil", "请求参数："+params);
                        LoggerUtil.LogE("OkHttpUtil", "返回结果："+responseText);
                        // A body that Gson cannot map, including an empty one, gives null and is
                        // reported as a failure rather than passed to onSuccess.
                        T object = JsonUtil.json2Object(responseText, clazz);
                        //判断服务返回数据是否异常
                        if (object == null){
                            callBack.onFailure("服务器返回数据为空");
                        }else {
                            callBack.onSuccess(object);
                        }
                    } else {
                        // For example, a 404 reports "连接服务异常，状态码[404]".
                        callBack.onFailure("连接服务异常，状态码[" + code + "]");
                    }
                });

            }
        });
    }


    /**
     * Cancels the call stored under callId in callMap; an unknown id does nothing.
     */
    public static void cancel(String callId){
        Call call = null;

        if ((call = callMap.get(callId)) != null){
            call.cancel();
        }
    }

}
