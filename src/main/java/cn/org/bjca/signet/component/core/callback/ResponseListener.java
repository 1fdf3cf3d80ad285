package cn.org.bjca.signet.component.core.callback;

import cn.org.bjca.signet.coss.impl.callback.ApiCallback;

/**
 * m2 接口的应答 (主线程回调): onSuccess 收到应答 (须再看 errCode), onFailure 为网络或数据错误
 */
public interface ResponseListener<T> extends ApiCallback<T> {
}
