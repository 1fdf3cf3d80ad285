/*
 * Result map keyed by msspId; because it is a HashMap, iteration order is unspecified and each
 * msspId appears at most once.
 */
package cn.org.bjca.signet.component.core.bean.results;

import java.util.HashMap;

/**
 * 本地用户列表: msspId -> 用户名
 */
public class GetUserListResult extends SignetBaseResult {
    private HashMap<String, String> userListMap;

    public HashMap<String, String> getUserListMap() {
        return userListMap;
    }

    public void setUserListMap(HashMap<String, String> userListMap) {
        this.userListMap = userListMap;
    }
}
