/*
 * Error and message constants: user-facing Chinese message texts, hexadecimal-style code strings,
 * and one int code. MSSP_SUCCESS_CODE has the same value as Consts.UNIFY_SDK_SUCCESS.
 */
package cn.org.bjca.signet.unify.app.consts;

public class ServErrCode
{
    public final static String SUCCESS_MSG = "成功";
    public final static String SUCCESS_SIGN_MSG = "签名成功";
    public final static String ERR_MSG_EXCEPTION = "异常:";
    public final static String QR_ERROR_MSG = "无法识别此二维码格式";
    //mssp内部错误码
    public final static String MSSP_SUCCESS_CODE = "0x00000000";
    /*实名认证错误码*/
    public final static String UNIFY_ERR_CODE_LICENSE = "0x30000000";
    //    异常
    public final static String UNIFY_ERR_CODE_EXCEPTION = "0x12200000";
    /**
     * Null-parameter code, one above the general exception code 0x12200000.
     */
    public final static String UNIFY_ERR_CODE_NULL_PARAM = "0x12200001";
    //    网络不畅
    public final static String UNIFY_ERR_CODE_NET_UNUSEABLE = "0x18000002";
    /**
     * Same value as Consts.UNIFY_SDK_USER_NOTNETWORK, and distinct from the unusable-network code
     * 0x18000002.
     */
    public final static String UNIFY_ERR_CODE_INTERNET = "0x14000001";
    //    没权限
    public final static String UNIFY_ERR_CODE_CAMERA = "0x14100001";
    //    没有证书
    public final static String UNIFY_ERR_CODE_NO_CERT = "0x14300001";
    //   没有指纹
    public final static String UNIFY_ERR_CODE_NO_FINGERPRINT = "0x14200007";

    /*认证服务错误码*/
    public final static String UNIFY_ERR_CODE_QR = "0x12200020";

    //    用户没有同意隐私
    public final static String UNIFY_ERR_CODE_NOT_AGREE_PRIVACY = "0x14100002";
    /**
     * Unsupported-fingerprint code, three below the no-fingerprint code 0x14200007.
     */
    public final static String UNIFY_ERR_CODE_NOT_SUPPORTED_FINGERPRINT = "0x14200004";

    public final static String ERR_MSG_SERVER_NOT_SUPPORT = "暂不支持此功能，请联络管理员升级协同服务器";

    /**
     * An int, not a string like the codes above.
     */
    public final static int RESP_AUTH_EXPIRE = 890070009;
}
