package cn.org.bjca.signet.unify.app.consts;

/**
 * description ：Coss相关常量
 */
public interface CossConsts {

   /* *
     * 82000201令牌过期
     * */
    String TOKEN_EXPIRED = "82000201";
}
