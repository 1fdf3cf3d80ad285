/*
 * Response bean extending ResponseBase that carries a signId together with a signJobId, each a
 * string with plain accessors.
 */
package cn.org.bjca.signet.unify.app.protocol;

public class SignIdToSignJobIdResponse extends ResponseBase {
	
	private String signId;
	private String signJobId;
	
	public String getSignId() {
		return signId;
	}
	public void setSignId(String signId) {
		this.signId = signId;
	}
	public String getSignJobId() {
		return signJobId;
	}
	public void setSignJobId(String signJobId) {
		this.signJobId = signJobId;
	}

}
