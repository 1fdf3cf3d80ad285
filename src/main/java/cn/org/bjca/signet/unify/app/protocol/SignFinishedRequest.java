/*
 * Request bean extending RequestBase with two strings, signId and signResult, each exposed through
 * a plain getter and setter.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class SignFinishedRequest extends RequestBase {
	
	private String signId;
	private String signResult;
	public String getSignId() {
		return signId;
	}
	public void setSignId(String signId) {
		this.signId = signId;
	}
	public String getSignResult() {
		return signResult;
	}
	public void setSignResult(String signResult) {
		this.signResult = signResult;
	}

}
