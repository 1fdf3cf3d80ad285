/*
 * Shared app constants: integer result codes, server request paths, keys for the authorization
 * page kinds, and bundle extra keys, all as plain static finals with no logic.
 */
package cn.org.bjca.signet.unify.app.consts;

public class AppConsts
{
    // 返回结果
    public final static int RESP_SERV_SUCCESS = 200;
    /**
     * Held as an int, like RESP_SERV_SUCCESS, unlike the string token-expired codes in CossConsts
     * and SignetConsts.
     */
    public final static int RESP_TOKEN_EXPIRE = 89005009;

    /**
     * Check-mobile and apply-code results use the consecutive pairs 15/16 and 17/18, just above
     * the identify codes 12 to 14 further down.
     */
    public final static int CHECK_MOBILE_SUCCESS = 15;
    public final static int CHECK_MOBILE_FAILED = 16;

    public final static int VALIDATE_APPLYCODE_SUCCESS = 17;
    public final static int VALIDATE_APPLYCODE_FAILED = 18;

    // 请求服务
    public static final String RESQ_ADD_AUTHORIZATION = "/mobile/v1/addAuthorization";
    public static final String RESQ_UPDATE_AUTHOR = "/mobile/v1/updateAuthor";
    public static final String RESQ_AUTHORIZ_SIGN = "/mobile/v1/authorizeSign";
    public static final String QUERY_AUTO_SIGN_TIME = "/mobile/v1/queryPerAutoSignRegion";
    public static final String RESQ_AUTO_SIGN_TIME = "/mobile/v1/autoSignSwitchAndUpdateTime";
    public static final String RESQ_UPDATE_PER_AUTOSIGN_REGION = "/mobile/v1/updatePerAutoSignRegion";
    /**
     * These two paths use the /signJob prefix rather than the /mobile/v1 prefix that the other
     * paths in this class use.
     */
    public static final String SIGN_FINISHED = "/signJob/sign";
    public static final String SIGN_QUERY_JOBID = "/signJob/queryjobid";
    public static final String RESQ_CHECK_MOBILE = "/mobile/v1/checkMobileAndGenSMSCode";
    public static final String RESQ_QUERYAUTHORLIST ="/mobile/v1/queryAuthorList";
    public static final String RESQ_QUERY_DEPARTMENT_USER = "/mobile/v1/queryDepartmentUser";
    /**
     * Page-kind keys; each string equals its own constant name.
     */
    public final static String AUTH_INITIATE      = "AUTH_INITIATE";      //展示发起授权页
    public final static String AUTH_WAIT          = "AUTH_WAIT";          //展示待处理授权页
    public final static String AUTH_AUTHORIZE     = "AUTH_AUTHORIZE";     //展示授权确认页
    public final static String UPDATE_USER_PWD          = "/mobile/v1/updateUserPwd";  //修改用户密码
    public final static int IDENTIFY_SUCCESS = 12;
    public final static int IDENTIFY_FAILED = 13;
    public final static int IDENTIFY_NETWORK_FAILED = 14;
    /**
     * Hex literals: 0x51 is 81, 0x50 is 80 and 0x2227 is 8743 in decimal.
     */
    public final static int QUERY_AUTHORIZE = 0x51;
    public final static int QUERY_AUTHOR_FAILED = 0x50;
    public final static int REQ_AUTHORIZATION_MANAGE = 0x2227;

    /**
     * Bundle keys; each value is identical to its constant name.
     */
    public final static String BUNDLE_AUTH_TYPE        = "BUNDLE_AUTH_TYPE";
    public final static String BUNDLE_STATUS           = "BUNDLE_STATUS";
    public final static String BUNDLE_TOKEN            = "BUNDLE_TOKEN";
    public final static String BUNDLE_AUTH_OBJECT            = "BUNDLE_AUTH_OBJECT";

}
