package cn.org.bjca.signet.unify.app.callback;

/**
 * description ：记住密码
 */
public interface RemberPswResultCallBack {

    /**
     *  记住密码结果
     *  @param isRemberPas
     *  是否记住密码
     */
    void onRemberPswResult(boolean isRemberPas);


}
