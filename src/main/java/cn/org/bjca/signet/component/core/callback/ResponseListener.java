package cn.org.bjca.signet.component.core.callback;

/**
 * m2 接口的应答 (主线程回调): onSuccess 收到应答 (须再看 errCode), onFailure 为网络或数据错误
 */
public interface ResponseListener<T> {

    void onSuccess(T response);

    void onFailure(String code, String msg);
}
