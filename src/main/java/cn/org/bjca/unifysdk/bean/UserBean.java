/*
 * Immutable pair of a local user's msspID and name, built by SignetApi.getUserList and
 * CossApi.getUserList from the user maps of their SDKs.
 */
package cn.org.bjca.unifysdk.bean;

/**
 * 本地用户: 用户标识与用户名 (以字段名传给 Flutter)
 */
public class UserBean {
    private String msspID;
    private String name;

    public UserBean(String msspID, String name) {
        this.msspID = msspID;
        this.name = name;
    }

    public String getMsspID() {
        return msspID;
    }

    public String getName() {
        return name;
    }
}
