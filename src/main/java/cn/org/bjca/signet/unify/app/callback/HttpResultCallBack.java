package cn.org.bjca.signet.unify.app.callback;

/**
 * Delivers a typed result on success, or only error text on failure.
 */
public interface HttpResultCallBack<T> {

  /**
   * 成功后的回调方法
   */
  void onSuccess(T result);

  /**
   * 失败后的回调方法
   *
   * @param e 错误信息
   */
  void onFailure(String e);
}
