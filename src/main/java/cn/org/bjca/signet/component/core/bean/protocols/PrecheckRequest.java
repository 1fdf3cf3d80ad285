/*
 * Write-only request that bundles appId, the device details, the user's identity data and a user
 * type; each stays null until set and is read only when the request is serialized.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.DeviceInfo;
import cn.org.bjca.signet.component.core.bean.params.UserInfoBean;

public class PrecheckRequest {
    private String appId;
    private DeviceInfo deviceInfo;
    private UserInfoBean userInfo;
    private String userType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.userInfo = userInfo;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
