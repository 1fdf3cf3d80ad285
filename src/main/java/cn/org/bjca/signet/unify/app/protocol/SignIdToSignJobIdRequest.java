/*
 * Request bean that adds only a signId string to RequestBase's fields.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class SignIdToSignJobIdRequest extends RequestBase {
	
	private String signId;

	public String getSignId() {
		return signId;
	}

	public void setSignId(String signId) {
		this.signId = signId;
	}

}
