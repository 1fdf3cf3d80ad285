/*
 * Server request path constants, each a plain string starting with a slash; two of them end in
 * getAppCert but use different prefixes.
 */
package cn.org.bjca.signet.unify.app.consts;

public class ServConsts
{
    //获取服务器端证书
    public static final String GET_APPCERT = "/mobile/v1/getAppCert";

    public final static String USER_IDENTIFY = "/mobile/v1/userIdentity";

    public final static String UPDATE_USER_STATE = "/user/active";

    public final static String FINDBACK_CERT = "/user/findbackcert";

    public final static String VERIFY_USER = "/identity/verifyuser";


    public final static String GETSERVICECERT = "/ids/v1/anti/getAppCert";

}
