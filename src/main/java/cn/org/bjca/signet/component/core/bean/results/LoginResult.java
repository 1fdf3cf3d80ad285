package cn.org.bjca.signet.component.core.bean.results;

/**
 * 登录结果: 以签名证书对登录任务所作的签名
 */
public class LoginResult extends SignDataResult {
}
