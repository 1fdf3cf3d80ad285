package cn.org.bjca.signet.unify.app.bean;

/**
 * Login mode codes 0 to 4 are plain ints, not an enum, so compare them by value.
 */
public class ModeType {
    //0 未登录 广域网状态 都未登录
    public static final int modeTypeWanNotLogin            = 0;
    //1 登录 广域网 登录
    public static final int modeTypeWanLoginSuc            = 1;
    //2 未登录 网盾的单点登录状态
    public static final int modeTypeLanNotLogin            = 2;
    //3 登录 网盾登录成功 单点登录可用
    public static final int modeTypeLanLoginSuc            = 3;
    //4 登录 网盾登录成功密码登录
    public static final int modeTypeLanLoginSucByPIN       = 4;
}
