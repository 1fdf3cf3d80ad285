/*
 * Response type that inherits the shared response base fields and adds a typed data payload for
 * the mobile-check reply.
 */
package cn.org.bjca.signet.unify.app.bean;

import cn.org.bjca.signet.unify.app.protocol.ResponseBase;

public class CheckMobileResponse extends ResponseBase{
    private CheckMobileResponseBean data;

    public CheckMobileResponseBean getData() {
        return data;
    }

    public void setData(CheckMobileResponseBean data) {
        this.data = data;
    }
}
