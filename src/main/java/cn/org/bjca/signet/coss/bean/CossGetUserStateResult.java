/*
 * Result of the user-state query; the state code sits beside the inherited error code, which
 * reports whether the query call itself worked.
 */
package cn.org.bjca.signet.coss.bean;

/**
 * 用户状态: 服务端状态码 (正常为 "200"), 证书即将过期 "0x82400001", 证书待生成 "89003038"
 */
public class CossGetUserStateResult extends CossResultBase {
    private String userStateCode;

    public String getUserStateCode() {
        return userStateCode;
    }

    public void setUserStateCode(String userStateCode) {
        this.userStateCode = userStateCode;
    }
}
