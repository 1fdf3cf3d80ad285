/*
 * Collects the status codes and display messages that the SDK returns, as public String constants.
 * Success is "0000" and each error is an "E"-prefixed number, and most codes have a matching
 * constant with the _MSG suffix.
 */
package cn.org.bjca.signet.sdk;

/**
 *@description  错误码设置
 */
public class ResultCode {
    //结果编码
    public static final String SERVICE_SUCCESS = "0000";  //SDK对外返回结果，成功

    /**
     * These are static final String literals, so their values are inlined into calling classes at
     * compile time and changing one means recompiling every caller.
     */
    public static final String SERVICE_SIGN_ERROR = "E0001";  //SDK对外返回结果，签名错误

    public static final String SERVICE_NO_CERT = "E0003";  //SDK对外返回结果，没有证书

    /**
     * Its message is SERVICE_REG_ERR_MSG, whose name does not follow the _ERROR_MSG pattern of the
     * other pairs.
     */
    public static final String SERVICE_REG_ERROR = "E0004";  //SDK对外返回结果，注册时出错

    public static final String SERVICE_SET_SIGN_ERROR = "E0005";  //SDK对外返回结果，签名设置失败

    public static final String SERVICE_OPER_CANCEL = "E0006";  //SDK对外返回结果，用户取消操作

    public static final String SERVICE_QRCODE_ERROR = "E0007";  //SDK对外返回结果，Service Error Qrcode

    public static final String SERVICE_QRCODE_PERMISSION_ERROR = "E0008";  //SDK对外返回结果，二维码 权限不足

    public static final String SERVICE_FINGER_DEVICE_FAIL = "E0009";  //SDK对外返回结果，设备不支持指纹

    public static final String SERVICE_PARAM_NULL_ERROR = "E0010";  //SDK对外返回结果，参数为空错误

    public static final String SERVICE_ENTER_SEAL_ERROR = "E0011";  //SDK对外返回结果，企业印章错误

    //结果信息
    public static final String SERVICE_SUCCESS_MSG = "操作成功";

    public static final String SERVICE_SIGN_ERROR_MSG = "签名错误";

    public static final String SERVICE_NO_CERT_MSG = "您尚未注册";

    public static final String SERVICE_OPER_CANCEL_MSG = "用户取消操作";

    public static final String SERVICE_QRCODE_ERROR_MSG = "二维码格式错误";

    public static final String SERVICE_QRCODE_PERMISSION_ERROR_MSG = "二维码权限错误";

    public static final String SERVICE_FINGER_DEVICE_FAIL_MSG = "设备不支持指纹功能";

    /**
     * None of the three fingerprint outcome messages below has a code constant paired with it by
     * name.
     */
    public static final String SERVICE_FINGER_SET_SUCCESS_MSG = "指纹设置成功";

    public static final String SERVICE_FINGER_CANCEL_SUCCESS_MSG = "指纹取消成功";

    public static final String SERVICE_FINGER_SET_FAIL_MSG = "指纹设置失败";

    public static final String SERVICE_FINGER_SET_FAIL = "指纹设置失败";

    public static final String SERVICE_PARAM_NULL_ERROR_MSG = "参数不能为空";

    public static final String SERVICE_SET_SIGN_ERROR_MSG = "签名设置失败";

    public static final String SERVICE_REG_ERR_MSG = "证书生成失败";
}
