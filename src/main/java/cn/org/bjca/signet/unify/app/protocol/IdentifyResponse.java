/*
 * Response bean that adds one IdentifyResponseBean payload, held in data, to ResponseBase's
 * fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class IdentifyResponse extends ResponseBase{
    private IdentifyResponseBean data;
    
    public IdentifyResponseBean getData() {
        return data;
    }

    public void setData(IdentifyResponseBean data) {
        this.data = data;
    }

}
