/*
 * Plain holder for the outcome of a certificate request, on top of the base result's fields. Each
 * getter/setter pair reads and writes one private string, and nothing validates the values.
 */
package cn.org.bjca.unifysdk.signet.bean;

import cn.org.bjca.signet.component.core.bean.results.SignetBaseResult;

/**
 * 申请证书结果: 用户标识, 姓名与手机号
 */
public class ReqCertResult extends SignetBaseResult {
    private String msspID;
    private String name;
    private String mobile;

    public String getMsspID() {
        return msspID;
    }

    public void setMsspID(String msspID) {
        this.msspID = msspID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
