/*
 * Result wrapping the UserDevice list; the list is stored by reference, so later changes to it
 * show through the result.
 */
package cn.org.bjca.signet.component.core.bean.results;

import cn.org.bjca.signet.component.core.bean.params.UserDevice;

import java.util.List;

/**
 * 设备列表结果 (1309); 调用方以 Gson 将其字段转为 Flutter 端的键
 */
public class DeviceListResult extends SignetBaseResult {
    private List<UserDevice> deviceList;

    public List<UserDevice> getDeviceList() {
        return deviceList;
    }

    public void setDeviceList(List<UserDevice> deviceList) {
        this.deviceList = deviceList;
    }
}
