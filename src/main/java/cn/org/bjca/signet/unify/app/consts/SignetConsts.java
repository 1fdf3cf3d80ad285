/*
 * Server success code and token-expired code; the latter equals CossConsts.TOKEN_EXPIRED.
 */
package cn.org.bjca.signet.unify.app.consts;

public interface SignetConsts {

    String SUCCESS_SERVER = "0000";
    /*
     * 82000201令牌过期
     * */
    String TOKEN_EXPIRED = "82000201";

}
