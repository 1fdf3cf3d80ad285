/*
 * Reply listing the user's devices on top of the shared errCode and errMsg; the list is null when
 * the reply leaves it out.
 */
package cn.org.bjca.signet.component.core.bean.protocols;

import cn.org.bjca.signet.component.core.bean.params.UserDevice;

import java.util.List;

public class DeviceListResponse extends MsspResponseBase {
    private List<UserDevice> deviceList;

    public List<UserDevice> getDeviceList() {
        return deviceList;
    }
}
