/*
 * Result shared by both getUserList paths: an error code and message beside the list. SignetApi
 * copies the SDK's code, while CossApi always sets "0x00000000". Neither path ever leaves the list
 * null.
 */
package cn.org.bjca.unifysdk.bean;

import java.util.List;

/**
 * 本地用户列表
 */
public class UserListResult {
    private String errCode;
    private String errMsg;
    private List<UserBean> userList;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<UserBean> getUserList() {
        return userList;
    }

    public void setUserList(List<UserBean> userList) {
        this.userList = userList;
    }
}
