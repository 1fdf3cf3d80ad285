/*
 * Standalone bean, extending no base class, that groups three strings: accessToken, signJobId and
 * authorizerId. Each is read and written through a plain getter and setter, and nothing is
 * validated or defaulted, so an unset field stays null.
 */
package cn.org.bjca.signet.unify.app.protocol.authorization;

public class AuthorizSignRequest {
	
	private String accessToken;
	private String signJobId;
	private String authorizerId;
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getSignJobId() {
		return signJobId;
	}
	public void setSignJobId(String signJobId) {
		this.signJobId = signJobId;
	}
	public String getAuthorizerId() {
		return authorizerId;
	}
	public void setAuthorizerId(String authorizerId) {
		this.authorizerId = authorizerId;
	}

}
